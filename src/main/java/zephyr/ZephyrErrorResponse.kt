/*
 * Holds an error code, a message and error text, each null when absent from the input.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZError")
data class ZephyrErrorResponse(
    val errorCode: Int?= null,
    val message: String? = null,
    val error: String? = null
) {
    /**
     * Prints as ZError rather than the class name, matching the last part of its serial name.
     */
    override fun toString(): String = "ZError(errorCode=$errorCode, message=$message, error=$error)"
}
