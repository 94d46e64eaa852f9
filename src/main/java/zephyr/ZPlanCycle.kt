/*
 * Serializable pair of nullable ids; either field missing from input decodes as null.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZPlanCycle")
data class ZPlanCycle(
    val testCycleId: Long? = null,
    val id: Long? = null
)
