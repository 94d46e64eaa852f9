/*
 * Serializable test execution record where only id is required; any other field missing from the
 * input decodes as null.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName replaces the Kotlin class name as this type's serial name.
 */
@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZTestExecution")
data class ZTestExecution(
    val id: Long,
    val key: String? = null,
    val testCase: ZSelfRef? = null,
    val testExecutionStatus: ZRef? = null,
    val actualEndDate: String? = null,
    val testCycle: ZRef? = null,
    val environment: ZRef? = null
)
