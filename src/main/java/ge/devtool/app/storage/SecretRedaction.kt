package ge.devtool.app.storage

/** Masks secrets that can end up in an error text before it is shown or sent anywhere. */
object SecretRedaction {
    private val bearer = Regex("""(?i)\b(bearer)\s+[A-Za-z0-9._~+/=-]+""")
    private val assignment = Regex("""(?i)\b(password|passwd|token|secret|api[ _-]?key)(\s*[=:]\s*)[^\s&,;]+""")

    /**
     * Bearer values go first; only the value becomes ***, keyword and separator stay.
     */
    fun redact(text: String): String =
        assignment.replace(bearer.replace(text, "$1 ***"), "$1$2***")
}
