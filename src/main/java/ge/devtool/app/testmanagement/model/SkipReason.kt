/*
 * Serializable reasons a push row is skipped; any reason makes that row non-executable.
 */
package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

@Serializable
enum class SkipReason { STATUS_NOT_SENT, ALREADY_SENT }
