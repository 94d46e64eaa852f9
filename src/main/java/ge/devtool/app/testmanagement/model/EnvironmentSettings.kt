/*
 * Serializable holder of optional Android and iOS strings, each null when omitted.
 */
package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentSettings(
    val android: String? = null,
    val ios: String? = null,
)
