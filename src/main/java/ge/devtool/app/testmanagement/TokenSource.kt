package ge.devtool.app.testmanagement

/**
 * Resolves the test-management token and reports its origin.
 *
 * Resolution order: the provider personal-token env var (`DS_ZEPHYR_TOKEN`) first to take
 * precedence over any saved token, then the saved token. Blank values are skipped.
 */
internal class TokenSource(
    private val savedToken: () -> String?,
    private val environment: (String) -> String?,
) {
    fun resolve(): ResolvedToken? {
        // The env var wins even when a saved token exists; a whitespace-only value counts as unset
        // and falls through to the saved token.
        environment("DS_ZEPHYR_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return ResolvedToken(it, TokenOrigin.ENVIRONMENT)
        }
        // Returns null when neither source has a non-blank value, so callers must handle a missing
        // token.
        return savedToken()?.trim()?.takeIf { it.isNotEmpty() }?.let {
            ResolvedToken(it, TokenOrigin.SAVED)
        }
    }

    companion object
}
