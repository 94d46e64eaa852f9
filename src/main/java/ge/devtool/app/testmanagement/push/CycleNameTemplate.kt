package ge.devtool.app.testmanagement.push

/**
 * Renders a test-management cycle-name template:
 * `{project} {module} {date} {source} {branch}` substituted, whitespace collapsed, and truncated to
 * at most 255 characters. Missing values become empty strings and the
 * stray spaces they leave behind are collapsed.
 */
object CycleNameTemplate {

    private val whitespace = Regex("\\s+")

    fun render(template: String, v: CycleNameValues): String {
        // Placeholders are replaced one at a time, so a value containing a later placeholder text
        // gets substituted too.
        val raw = template
            .replace("{project}", v.project)
            .replace("{module}", v.module ?: "")
            .replace("{date}", v.date)
            .replace("{source}", v.source)
            .replace("{branch}", v.branch ?: "")
        // Collapsing runs first means "{project} {module} x" with no module yields "p x", not "p
        // x".
        return raw.replace(whitespace, " ").trim().take(255)
    }
}
