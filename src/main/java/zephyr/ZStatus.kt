/*
 * Status record with an id and a name, read and written through kotlinx serialization.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is used in place of the class name; input may leave out archived and color.
 */
@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZStatus")
data class ZStatus(
    val id: Long,
    val name: String,
    val archived: Boolean = false,
    val color: String? = null,
)
