package zephyr

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.storage.SecretRedaction
import ge.devtool.app.testmanagement.model.PushRun

/**
 * Renders the body of a Zephyr **test note**, the HTML shown for a test case in a cycle.
 *
 * ## Shape
 *
 * The case's lines first, then a short title joined by [SEPARATOR]. The whole note is
 * capped at [LIMIT] characters, the title alone at 300, so the lines get what the title
 * and the separator leave.
 *
 * A line holds the first non-blank line of the decisive error. When the case occurred
 * more than once, each occurrence gets a numbered line with its scenario, device,
 * status, retry note and, unless it passed, the first line of its error. Otherwise a
 * retry note follows, if there is one.
 *
 * ## Redaction
 *
 * Every line and the title go through the redactor ([SecretRedaction] by default)
 * before they are escaped.
 *
 * ## Truncation
 *
 * Escaping happens **before** truncation, and truncation never ends inside an entity
 * or a tag.
 */
class SummaryFormatter(
    private val redactor: (String) -> String = SecretRedaction::redact,
) {

    fun buildMessage(case: MergedCase, run: PushRun): String {
        // Title first and escaped, so the rest of the budget is what's actually left for the lines.
        val title = truncate(buildTitle(case.decisive, run).redactAndEscape(), 300)

        // Each line is escaped on its own and only then joined, so the separator's tag is never
        // escaped.
        val lines = collectLines(case)
            .joinToString(SEPARATOR) { it.redactAndEscape() }

        // With no error and no retry note the note is the title alone, with no leading separator.
        if (lines.isEmpty()) return title

        // The lines get what the title and the separator leave of the limit.
        val linesBudget = LIMIT - title.length - SEPARATOR.length
        // The budget is LIMIT less the title and one separator, so the whole note stays within
        // LIMIT; with a 300-character title, 1000 - 300 - 4 leaves 696 for the lines.
        return truncate(lines, linesBudget) + SEPARATOR + title
    }

    /**
     * The decisive error's first line, then one line per occurrence when there are several,
     * otherwise the retry note.
     */
    private fun collectLines(case: MergedCase): List<String> = buildList {
        decisiveIssue(case.decisive)?.let(::add)

        // A single occurrence gets no numbered line, since its details are already the decisive
        // ones.
        if (case.occurrences.size > 1) {
            case.occurrences.forEachIndexed { index, outcome ->
                add("${index + 1}. ${describeOutcome(outcome)}")
            }
        } else {
            retryNote(case.decisive)?.let(::add)
        }
    }

    /**
     * Scenario, device, status and retry note of one occurrence, followed by the first line
     * of its error unless it passed.
     */
    private fun describeOutcome(outcome: CaseOutcome): String {
        // A missing device leaves no " on" fragment.
        val device = outcome.deviceName?.let { " on $it" } ?: ""
        val issue = decisiveIssue(outcome)
            ?.takeIf { outcome.status != CaseStatus.PASSED }
            ?.let { ": $it" } ?: ""
        val retry = retryNote(outcome)?.let { " ($it)" } ?: ""
        return "${outcome.scenarioName}$device: ${statusLabel(outcome.status)}$retry$issue"
    }

    /** Only a recovery is worth a line — an unremarkable first attempt is just a pass. */
    private fun retryNote(outcome: CaseOutcome): String? =
        if (outcome.status == CaseStatus.PASSED && outcome.attempts > 1) {
            "Passed on attempt ${outcome.attempts}"
        } else {
            null
        }

    /** The title: device, branch and commit, and the run id. */
    private fun buildTitle(outcome: CaseOutcome, run: PushRun): String {
        val where = buildList {
            // With both present they are joined into one item; otherwise whichever exists is used,
            // and the title keeps only the first.
            if (run.branch != null && run.commit != null) {
                add("${run.branch}@${run.commit.take(COMMIT_LENGTH)}")
            } else {
                if (run.branch != null) add(run.branch)
                if (run.commit != null) add(run.commit.take(COMMIT_LENGTH))
            }
        }
        return buildList {
            add("Dev Scenario")
            outcome.deviceName?.let(::add)
            where.firstOrNull()?.let(::add)
            add("run ${run.runId}")
        }.joinToString(" · ")
    }

    /**
     * The when covers every status, so a new CaseStatus will not compile until it is given a
     * label.
     */
    private fun statusLabel(status: CaseStatus): String = when (status) {
        CaseStatus.PASSED -> "passed"
        CaseStatus.FAILED -> "failed"
        CaseStatus.ABORTED -> "stopped"
        CaseStatus.SKIPPED -> "skipped"
    }

    /** The first non-blank line of the error, trimmed. */
    private fun decisiveIssue(outcome: CaseOutcome): String? =
        outcome.error
            ?.lineSequence()
            ?.map { it.trim() }
            ?.firstOrNull { it.isNotEmpty() }

    /** Redaction before escaping, so it matches the plain text. */
    private fun String.redactAndEscape(): String = escapeHtml(redactor(this))

    /** Cuts [text] to [limit] characters, the trailing ellipsis included. */
    private fun truncate(text: String, limit: Int): String {
        if (text.length <= limit) return text
        // A limit of one or less leaves no room for the ellipsis and any text, so nothing is
        // returned.
        if (limit <= 1) return ""

        // The ellipsis takes one place, and the text must fit in what is left of it.
        var cut = text.substring(0, limit - 1)

        // Never end inside a character reference.
        val amp = cut.lastIndexOf('&')
        // An ampersand with no semicolon after it starts a cut entity, so the cut moves back to
        // it; "a &amp;" cut after "&am" becomes "a …".
        if (amp >= 0 && cut.indexOf(';', amp) < 0) cut = cut.substring(0, amp)

        // …and never inside a tag either.
        val lt = cut.lastIndexOf('<')
        // Checked after the entity cut, so a tag opened before that point is still trimmed.
        if (lt >= 0 && cut.indexOf('>', lt) < 0) cut = cut.substring(0, lt)

        // The ellipsis takes the place held back above, so the result is at most limit characters.
        return "$cut…"
    }

    companion object {
        /** The most characters a note may have. */
        const val LIMIT = 1_000

        /** Characters of the commit hash shown in the title. */
        private const val COMMIT_LENGTH = 7

        /** Line break between the lines and the title. */
        const val SEPARATOR = "<br>"

        /** Escapes the five HTML-special characters. */
        fun escapeHtml(text: String): String = buildString(text.length) {
            // Escaping expands one character up to six, so the builder's initial size is only a
            // lower bound.
            for (char in text) {
                when (char) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&#39;")
                    else -> append(char)
                }
            }
        }
    }
}
