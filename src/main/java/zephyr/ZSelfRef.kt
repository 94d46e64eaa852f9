/*
 * Reference holding a self link; id is private yet still serialized.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZSelfRef")
data class ZSelfRef(private val id: Long? = null, val self: String? = null)
