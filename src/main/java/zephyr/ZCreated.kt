/*
 * Serializable pair of id and key, each left null when absent from the input.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZCreated")
data class ZCreated(val id: Long? = null, val key: String? = null)
