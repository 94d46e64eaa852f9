/*
 * Unit tests for standalone rules used by the push and the client. BaseUrlValidator and
 * TestManagementProviders.baseUrlError decide which base URLs are accepted. SummaryFormatter
 * builds the execution note, CycleNameTemplate renders cycle names and CaseGrouper merges outcomes
 * per case key. Deadline's cancellation and timeout are checked last. None of these tests use a
 * server; the expected strings pin the exact output.
 */
import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.TestManagementProviders
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.model.RunSource
import ge.devtool.app.testmanagement.push.CycleNameTemplate
import ge.devtool.app.testmanagement.push.CycleNameValues
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import support.FakeTiming
import zephyr.BaseUrlValidator
import zephyr.CaseGrouper
import zephyr.MergedCase
import zephyr.SummaryFormatter
import zephyr.ZephyrProvider

/** Base URLs, the note, cycle names, grouping and the deadline. */
class RulesTest {
    @Test
    fun `base URLs are the provider's https hosts, and loopback only when allowed`() {
        // Rejected even when loopback is allowed: plain http to the real host, a user-info part,
        // any other host and an unparsable string. A loopback http URL passes only when allowed.
        val message = "baseUrl must be https://api.zephyrscale.smartbear.com/v2 or https://eu.api.zephyrscale.smartbear.com/v2"
        assertNull(BaseUrlValidator.validateBaseUrl("https://eu.api.zephyrscale.smartbear.com/v2", false))
        for (url in listOf("http://api.zephyrscale.smartbear.com/v2", "https://me@api.zephyrscale.smartbear.com/v2", "https://example.com/v2", "::")) {
            assertEquals(message, BaseUrlValidator.validateBaseUrl(url, true), url)
        }
        assertEquals(message, BaseUrlValidator.validateBaseUrl("http://localhost:8099/v2", false))
        assertNull(BaseUrlValidator.validateBaseUrl("http://localhost:8099/v2", true))

        val provider = ZephyrProvider.provider
        // The provider check trims the input, ignores case in the scheme and host and accepts a
        // trailing slash, but still needs the /v2 path.
        assertNull(TestManagementProviders.baseUrlError(provider, " HTTPS://API.zephyrscale.smartbear.com/v2/ "))
        assertEquals(message, TestManagementProviders.baseUrlError(provider, "https://api.zephyrscale.smartbear.com"))
    }

    /**
     * A run with no branch and a nine-character commit, which the note's footer cuts to seven.
     */
    private val run = PushRun("r1", "Nightly", RunSource.CI, emptyList(), null, null, "abcdef123")

    /**
     * The last outcome stands for the case and gives its status; all outcomes are kept as
     * attempts.
     */
    private fun case(vararg outcomes: CaseOutcome) = MergedCase("P-T1", outcomes.last(), outcomes.last().status, outcomes.toList())

    @Test
    fun `the note is redacted, escaped, and cut without breaking an entity or a tag`() {
        val formatter = SummaryFormatter()
        val title = formatter.buildMessage(case(CaseOutcome("m", "S", "P-T1", CaseStatus.PASSED)), run)
        // A passed single attempt adds nothing, so the note is only the footer.
        assertEquals("Dev Scenario · abcdef1 · run r1", title)

        val secret = CaseOutcome("m", "S", "P-T1", CaseStatus.FAILED, error = "\n  Bearer abc.def <x> & token=s3cret\nmore")
        // Only the first non-blank line of the error is kept. Bearer and token values are masked,
        // and <, > and & are escaped, before <br> joins it to the footer.
        assertEquals("Bearer *** &lt;x&gt; &amp; token=***<br>$title", formatter.buildMessage(case(secret), run))

        // The room the error text may take: the limit minus the footer and the separator.
        val budget = SummaryFormatter.LIMIT - title.length - SummaryFormatter.SEPARATOR.length
        // Escaped, "&&" becomes "&amp;&amp;" and overflows the budget, so the text is cut before
        // the first entity and ends in an ellipsis: budget - 4 characters plus one.
        val entity = "a".repeat(budget - 4) + "&&"
        assertEquals("a".repeat(budget - 4) + "…<br>$title", formatter.buildMessage(case(secret.copy(error = entity)), run))

        // This error fits by itself, but the numbered attempt lines do not, so they are dropped
        // whole rather than cut inside a <br>, and an ellipsis marks the cut.
        val first = CaseOutcome("m", "S", "P-T1", CaseStatus.FAILED, error = "b".repeat(budget - 3))
        val note = formatter.buildMessage(case(first, first.copy(status = CaseStatus.PASSED, attempts = 2)), run)
        assertEquals("b".repeat(budget - 3) + "…<br>$title", note)
    }

    @Test
    fun `cycle names fill the placeholders, collapse spaces and stop at 255 characters`() {
        // Positionally: project P, no module, the date, source CI, no branch.
        val values = CycleNameValues("P", null, "2026-05-28", "CI", null)
        // Absent values render empty, runs of spaces and tabs collapse and the ends are trimmed.
        assertEquals("P 2026-05-28 CI", CycleNameTemplate.render("  {project} {module}  {date}\t{source} {branch} ", values))
        assertEquals(255, CycleNameTemplate.render("x".repeat(300), values).length)
    }

    @Test
    fun `the worst status wins, and keyless and skipped outcomes are counted`() {
        // failed's key has a leading space, yet it is grouped with P-T1, so keys are trimmed
        // before grouping.
        val passed = CaseOutcome("a", "A", "P-T1", CaseStatus.PASSED)
        val failed = CaseOutcome("b", "B", " P-T1", CaseStatus.FAILED)
        val aborted = CaseOutcome("c", "C", "P-T1", CaseStatus.ABORTED)
        val result = CaseGrouper.groupOutcomes(
            listOf(
                passed, failed, aborted, failed.copy(key = "d"),
                CaseOutcome("e", "E", "P-T2", CaseStatus.SKIPPED),
                CaseOutcome("f", "F", null, CaseStatus.FAILED),
                CaseOutcome("g", "G", " ", CaseStatus.SKIPPED),
            ),
        )
        // FAILED ranks worse than ABORTED and PASSED, and the first failed outcome represents the
        // case; every P-T1 outcome stays in order.
        assertEquals(listOf(MergedCase("P-T1", failed, CaseStatus.FAILED, listOf(passed, failed, aborted, failed.copy(key = "d")))), result.cases)
        // The null key and the blank key count as not linked, even for a skipped outcome; P-T2,
        // only skipped, counts as not run.
        assertEquals(2 to 1, result.notLinked to result.notRun)
    }

    @Test
    fun `a cancelled deadline stops before it expires, and an expired one times out`() {
        val timing = FakeTiming()
        // Cancellation is reported as Cancelled before and after the time runs out; only an
        // expired deadline that was not cancelled gives Timeout.
        val cancelled = Deadline.start(timing, 1_000).apply { cancel() }
        assertThrows<TmsFailure.Cancelled> { cancelled.throwIfExpired() }
        timing.now += 1_000
        assertThrows<TmsFailure.Cancelled> { cancelled.throwIfExpired() }
        assertThrows<TmsFailure.Timeout> { Deadline.start(timing, 1_000).also { timing.now += 1_000 }.throwIfExpired() }
        // Cancelling an infinite deadline has no effect, so throwIfExpired does not throw.
        Deadline.infinite().apply { cancel() }.throwIfExpired()
    }
}
