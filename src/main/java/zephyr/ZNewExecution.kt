/*
 * Serializable record of one test case run within a test cycle, in which only environmentName and
 * comment default to null.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZNewExecution")
data class ZNewExecution(
    val projectKey: String,
    val testCaseKey: String,
    val testCycleKey: String,
    val statusName: String,
    val environmentName: String? = null,
    val actualEndDate: String,
    val executionTime: Long,
    val comment: String? = null
)
