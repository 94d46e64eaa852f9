/*
 * Serializable test step with an optional inline StepDetailDto and an optional testCase ZCallStep,
 * each null by default.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZTestStep")
data class ZTestStep(val inline: StepDetailDto? = null, val testCase: ZCallStep? = null)
