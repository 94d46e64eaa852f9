package ge.devtool.app.testmanagement

/**
 * Where a resolved test-management provider token came from: the provider's personal-token env
 * var, or a saved token when the env var is not set.
 */
enum class TokenOrigin {
    // The provider env var personal API token.
    ENVIRONMENT,

    // Saved connection token.
    SAVED,
}
