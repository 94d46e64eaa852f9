package ge.devtool.app.testmanagement.api

import zephyr.TmsConnection
import zephyr.ZephyrProvider
import ge.devtool.app.testmanagement.model.TestManagementSettings

/** Registry of supported test-management providers. */
object TestManagementProviders {
    private val providers: List<TmsProvider> = listOf(ZephyrProvider.provider)

    fun find(key: String): TmsProvider? = providers.firstOrNull { it.key == key }

    // Lists the supported providers so the error names the valid options.
    fun unsupportedProviderMessage(key: String): String =
        "Unsupported test-management provider \"$key\": use " +
            providers.joinToString(" or ") { it.key } + "."

    /**
     * Builds the provider's client for one operation. An invalid provider or a base URL that does not
     * match the provider is a configuration error, so it fails here rather than on a later request.
     */
    fun client(
        settings: TestManagementSettings,
        token: String,
        timing: Timing = Timing.System,
        deadline: Deadline = Deadline.infinite(),
    ): TestManagementClient = createClient(settings, token, timing, deadline, preview = false)

    // In preview mode the base URL is not checked against the provider's known URLs.
    fun createClient(
        settings: TestManagementSettings,
        token: String,
        timing: Timing,
        deadline: Deadline,
        preview: Boolean,
    ): TestManagementClient {
        // An unknown provider key fails before any connection is built, with a message listing the
        // valid keys.
        val provider = find(settings.provider)
            ?: throw IllegalArgumentException(unsupportedProviderMessage(settings.provider))
        if (!preview) {
            // Skipped in preview, so a preview client can point at a base URL the provider does
            // not list.
            baseUrlError(provider, settings.baseUrl)?.let { throw IllegalArgumentException(it) }
        }
        return provider.createClient(
            TmsConnection(
                baseUrl = settings.baseUrl,
                token = token,
                timing = timing,
                deadline = deadline,
                preview = preview,
            ),
        )
    }

    /**
     * Returns null when the URL is acceptable, otherwise the error text. A provider listing no
     * base URLs accepts any URL.
     */
    fun baseUrlError(provider: TmsProvider, baseUrl: String): String? {
        if (provider.baseUrls.isEmpty()) return null
        val candidate = baseUrl.trim().trimEnd('/')
        if (provider.baseUrls.any { it.equals(candidate, ignoreCase = true) }) return null
        return "baseUrl must be ${provider.baseUrls.joinToString(" or ")}"
    }

}
