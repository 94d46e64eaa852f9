/*
 * Serializable data for creating a test cycle, in which only description and folderId default to
 * null.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZNewCycle")
data class ZNewCycle(
    val projectKey: String,
    val name: String,
    val description: String? = null,
    val plannedStartDate: String,
    val folderId: Long? = null,
)
