/*
 * Generic serializable page of results; every field has a default, so missing keys decode as an
 * empty last page.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZPage")
data class ZPage<T>(
    val values: List<T> = emptyList(),
    val startAt: Int = 0,
    val maxResults: Int = 0,
    val total: Int = 0,
    val isLast: Boolean = true,
)
