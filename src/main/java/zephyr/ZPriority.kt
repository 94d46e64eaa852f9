/*
 * Serializable id-name pair; with no defaults, input lacking either field fails to decode.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZPriority")
data class ZPriority(
    val id: Long,
    val name: String
)
