/*
 * Serializable test cycle record; plannedStartDate stays an unparsed string and is null when
 * absent.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZTestCycle")
data class ZTestCycle(
    val key: String,
    val name: String,
    val plannedStartDate: String? = null
)
