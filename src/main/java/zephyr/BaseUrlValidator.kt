package zephyr

import java.net.URI
import java.net.URISyntaxException

internal object BaseUrlValidator {
    /**
     * Derived from the provider's base URLs, so adding a region there allows its host here too.
     */
    private val allowedHosts = ZephyrProvider.baseUrls.map { URI(it).host }.toSet()
    private val loopbackHosts = setOf("127.0.0.1", "localhost", "::1", "[::1]")
    /**
     * Names the first and last allowed host, so with more than two regions the middle ones go
     * unlisted.
     */
    private val invalidMessage = "baseUrl must be https://${allowedHosts.first()}/v2 or " +
        "https://${allowedHosts.last()}/v2"

    /**
     * Returns null when [url] is an allowed Zephyr Cloud base URL, or a loopback http(s) URL
     * if [allowLoopback] is set; otherwise the error message.
     */
    fun validateBaseUrl(url: String, allowLoopback: Boolean): String? {
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return invalidMessage
        }
        val host = uri.host?.lowercase() ?: return invalidMessage
        // Loopback passes before the userInfo check, so http and credentials are accepted only for
        // local hosts.
        if (allowLoopback && host in loopbackHosts && uri.scheme in setOf("http", "https")) return null
        // Scheme is compared case-insensitively, while the host was lowercased earlier; the path
        // is never checked.
        if (!uri.scheme.equals("https", ignoreCase = true) || host !in allowedHosts || uri.userInfo != null) {
            return invalidMessage
        }
        return null
    }
}
