/*
 * Serializable list of plan cycles; an absent testCycles field decodes to an empty list.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZPlanLinks")
data class ZPlanLinks(
    val testCycles: List<ZPlanCycle> = emptyList()
)
