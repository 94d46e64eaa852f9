/*
 * Serializable owner record whose account id stays null when missing from input.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZOwner")
data class ZOwner(
    val accountId: String? = null,
)
