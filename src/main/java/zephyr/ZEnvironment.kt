/*
 * Serializable id and name pair; both fields lack defaults, so decoding fails if either is
 * missing.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZEnvironment")
data class ZEnvironment(val id: Long, val name: String)
