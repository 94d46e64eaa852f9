/*
 * Test cycle listed, fetched or created by TestManagementClient; plannedStartMs may be null.
 */
package ge.devtool.app.testmanagement.api

data class TmsCycle(
    val key: String,
    val name: String,
    val plannedStartMs: Long?,
)
