/*
 * Serializable holder of an optional test case key, defaulting to null.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZCallStep")
data class ZCallStep(
    val testCaseKey: String? = null,
)
