package ge.devtool.app.testmanagement

/** A resolved provider token plus where it came from. */
class ResolvedToken(val value: String, val origin: TokenOrigin) {
    // Leaves the token value out so it never ends up in logs.
    override fun toString(): String = "ResolvedToken(origin=$origin)"
}
