/*
 * Shared lenient JSON config: unknown keys are ignored and null properties are omitted when
 * encoding.
 */
package zephyr

import kotlinx.serialization.json.Json

val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    coerceInputValues = true
}
