/*
 * Enum of cycle modes, serialized as the strings "auto" and "fixed".
 */
package ge.devtool.app.testmanagement.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CycleMode {
    @SerialName("auto")  AUTO,
    @SerialName("fixed") FIXED,
}
