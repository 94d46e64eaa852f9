/*
 * Reference by id, key or both; either is null when absent.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZRef")
data class ZRef(val id: Long? = null, val key: String? = null)
