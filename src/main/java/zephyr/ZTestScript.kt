/*
 * Serializable test script holding an optional type and text, both null by default.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZTestScript")
data class ZTestScript(val type: String? = null, val text: String? = null)
