package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The inline content of a test step; every field may be absent.
 */
@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.StepDetailDto")
data class StepDetailDto(
    val description: String? = null,
    val testData: String? = null,
    val expectedResult: String? = null,
)
