/*
 * Test case returned by TestManagementClient; key, name and projectKey are required, while the
 * other fields default to null or empty.
 */
package ge.devtool.app.testmanagement.api

data class TmsCase(
    val key: String,
    val name: String,
    val projectKey: String,
    val objective: String? = null,
    val precondition: String? = null,
    val folderId: Long? = null,
    val labels: List<String> = emptyList(),
    val statusId: Long? = null,
    val priorityId: Long? = null,
    val ownerId: String? = null,
)
