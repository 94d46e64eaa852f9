/*
 * Serializable project record; a missing enabled field decodes as true.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZProject")
data class ZProject(val id: Long, val key: String, val enabled: Boolean = true)
