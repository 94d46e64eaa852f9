/*
 * Maps a Zephyr HTTP status and response body to a TmsFailure, taking a short message from the
 * body when one is found.
 */
package zephyr

import ge.devtool.app.testmanagement.api.TmsFailure

internal object ZephyrErrorMapper {
    fun toFailure(status: Int, body: String): TmsFailure {
        val message = extractMessage(body)
        // Other statuses become Unexpected; for example, 500 with message down yields "Zephyr
        // error 500: down". 401 discards the message.
        return when (status) {
            400 -> TmsFailure.Refused(message)
            401 -> TmsFailure.Unauthorized()
            403 -> TmsFailure.Forbidden(message)
            404 -> TmsFailure.NotFound(message)
            else -> TmsFailure.Unexpected("Zephyr error $status${message?.let { ": $it" } ?: ""}")
        }
    }

    private fun extractMessage(body: String): String? {
        if (body.isBlank()) return null
        // Malformed or non-matching JSON gives null instead of throwing.
        val parsed = runCatching { json.decodeFromString(ZephyrErrorResponse.serializer(), body) }.getOrNull()
        // Prefers message, then error; raw body is used only when it does not look like
        // JSON.
        val raw = parsed?.message ?: parsed?.error ?: body.takeUnless { it.trimStart().startsWith("{") }
        // Trims the message and keeps at most 300 characters; whitespace-only text becomes null.
        return raw?.trim()?.take(300)?.ifEmpty { null }
    }
}
