/*
 * Serializable test plan record: key and name are required, while missing links decode as null.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZTestPlan")
data class ZTestPlan(
    val key: String,
    val name: String,
    val links: ZPlanLinks? = null
)
