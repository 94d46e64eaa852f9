/*
 * Tests for how a push chooses its cycle and what each row of the report says when something
 * fails. CycleResolver is exercised directly for override, fixed and automatic modes; ResultPusher
 * is used for group failures, retries and ledger handling. The server, clock and cycle cache are
 * fields shared by one test's steps, so a cache entry put early in a test affects the later
 * resolutions in it. Most tests stub only the paths they need, and several assert that no request
 * was made.
 */
import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.model.CycleMode
import ge.devtool.app.testmanagement.model.CycleOverride
import ge.devtool.app.testmanagement.model.CycleSettings
import ge.devtool.app.testmanagement.model.CycleUse
import ge.devtool.app.testmanagement.model.PushReport
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.model.RunSource
import ge.devtool.app.testmanagement.model.SkipReason
import ge.devtool.app.testmanagement.model.TestManagementSettings
import ge.devtool.app.testmanagement.push.CycleCache
import ge.devtool.app.testmanagement.push.PushLedger
import ge.devtool.app.testmanagement.push.ResultPusher
import java.io.File
import java.time.ZoneOffset
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import support.FakeServer
import support.FakeTiming
import support.page
import support.zephyr
import zephyr.CycleResolver
import zephyr.CycleResult
import zephyr.CycleTarget
import zephyr.HttpResponse

/** Cycle resolution, group sending and the report's rules. */
class PushRulesTest {
    @TempDir
    lateinit var dir: File

    /**
     * JUnit creates a new instance per test method, so these fakes start empty in each test.
     */
    private val server = FakeServer()
    private val timing = FakeTiming()
    private val cache = CycleCache()
    /**
     * The cycle name that automatic mode builds for run() under the default settings and the fake
     * clock.
     */
    private val name = "Dev Scenario CI 2026-05-28"

    /**
     * Each key doubles as scenario name and external case key, and the module is "m-" plus the
     * key; branch and commit are null.
     */
    private fun run(vararg keys: String, override: CycleOverride? = null, status: CaseStatus = CaseStatus.PASSED) =
        PushRun("r1", "Nightly", RunSource.CI, keys.map { CaseOutcome("m-$it", it, it, status) }, override, null, null)

    private fun resolver(settings: CycleSettings = CycleSettings()) =
        CycleResolver(zephyr(server, timing), settings, cache, timing, ZoneOffset.UTC)

    /**
     * Pushes with default settings through the shared cache, so the cache state set up by a test
     * applies; a fresh ledger is used unless one is passed.
     */
    private fun push(run: PushRun, ledger: PushLedger = PushLedger()): PushReport =
        ResultPusher(zephyr(server, timing), TestManagementSettings(), ledger, cache, timing, zone = ZoneOffset.UTC).push(run)

    /**
     * No existing cycles are listed, so resolution falls through to creating the cycle with
     * cycleKey.
     */
    private fun serverCreates(cycleKey: String = "P-R2") {
        server.on("GET /testcycles", 200, page())
        server.on("POST /testcycles", 201, """{"id":2,"key":"$cycleKey"}""")
    }

    @Test
    fun `an override wins over fixed mode, and fixed mode without a key refuses`() {
        // Q's fixed key is blank, which counts as no fixed cycle at all.
        val fixed = resolver(CycleSettings(mode = CycleMode.FIXED, fixed = mapOf("P" to "P-R5", "Q" to " ")))
        val target = CycleTarget("P", null)
        // A per-project override for P wins over the fixed P-R5 and is trimmed; an override that
        // names only Q leaves P on its fixed cycle.
        assertEquals(CycleResult("P-R9"), fixed.resolve(target, run(override = CycleOverride.PerProject(mapOf("P" to " P-R9 ")))))
        assertEquals(CycleResult("P-R5"), fixed.resolve(target, run(override = CycleOverride.PerProject(mapOf("Q" to "Q-R1")))))
        val refused = assertThrows<TmsFailure.Refused> { fixed.resolve(CycleTarget("Q", null), run()) }
        assertEquals("No fixed cycle set for Q", refused.detail)
        // Overrides and fixed keys resolve without any server request.
        assertEquals(emptyList<Any>(), server.requests)
    }

    @Test
    fun `the cache is used within the reuse window, then the server, then a new cycle`() {
        val auto = resolver()
        val target = CycleTarget("P", null)
        // An entry cached 23 hours ago is reused with no request; at 24 hours, below, it is
        // outside the window and the server is asked instead.
        cache.put("P", name, "P-R1", timing.now - 23 * 3_600_000L)
        assertEquals(CycleResult("P-R1", reused = true), auto.resolve(target, run()))
        assertEquals(emptyList<Any>(), server.requests)

        cache.put("P", name, "P-R1", timing.now - 24 * 3_600_000L)
        // Two cycles carry the expected name. P-R3 is chosen, and later P-R6 alone is not reused,
        // so a planned start weeks back disqualifies P-R6.
        server.on(
            "GET /testcycles", 200,
            page(
                """{"key":"P-R3","name":"$name","plannedStartDate":"2026-05-28T00:00:00Z"}""",
                """{"key":"P-R4","name":"Other"}""",
                """{"key":"P-R6","name":"$name","plannedStartDate":"2026-05-01T00:00:00Z"}""",
            ),
        )
        // A cycle found on the server reports neither created nor reused, and it is written back
        // to the cache.
        assertEquals(CycleResult("P-R3"), auto.resolve(target, run()))
        assertEquals("P-R3", cache.find("P", name)!!.cycleKey)

        cache.remove("P", name)
        serverCreates()
        server.on("GET /testcycles", 200, page("""{"key":"P-R6","name":"$name","plannedStartDate":"2026-05-01T00:00:00Z"}"""))
        // With only the old P-R6 listed, a new cycle is created; its description names the run id
        // and label, and it replaces the cache entry.
        assertEquals(CycleResult("P-R2", created = true), auto.resolve(target, run()))
        val created = server.sent("POST /testcycles").single()
        assertEquals("Results of Dev Scenario run r1 (Nightly)", created["description"]!!.jsonPrimitive.content)
        assertEquals("P-R2", cache.find("P", name)!!.cycleKey)
    }

    @Test
    fun `split by module adds the module to a template without one`() {
        // The template has no {module} placeholder, so splitByModule appends the module, and a
        // null module adds nothing.
        val split = resolver(CycleSettings(nameTemplate = "{project} {source}", splitByModule = true))
        assertEquals("P CI login", split.buildCycleName(CycleTarget("P", "login"), run()))
        assertEquals("P CI", split.buildCycleName(CycleTarget("P", null), run()))
    }

    @Test
    fun `a cycle that can't be had fails its group, and a forbidden write fails the rest`() {
        // A 403 on the cycle lookup fails every row of that cycle's group with the error prefixed
        // "Cycle: ".
        server.on("GET /testcycles", 403, """{"message":"no access"}""")
        assertEquals(
            listOf("Cycle: No permission: no access", "Cycle: No permission: no access"),
            push(run("P-T1", "P-T2")).rows.map { it.error },
        )

        serverCreates()
        // The first execution succeeds and the second is forbidden; the third is then failed
        // without a request, which is why only two POSTs are recorded. A 403 is not fatal to the
        // run.
        server.on("POST /testexecutions", HttpResponse(201, """{"key":"P-E1"}"""), HttpResponse(403, """{"message":"read only"}"""))
        val report = push(run("P-T1", "P-T2", "P-T3"))
        assertEquals(listOf(null, "No permission: read only", "No permission: read only"), report.rows.map { it.error })
        assertEquals(2, server.sent("POST /testexecutions").size)
        assertNull(report.fatalError)
    }

    @Test
    fun `a cached cycle that is gone is dropped and resolved once more`() {
        // A fresh cache entry means P-R1 is reused, so CycleResult.mayRetry is true when its send
        // fails.
        cache.put("P", name, "P-R1", timing.now)
        serverCreates("P-R2")
        // Sends to P-R1 get a 404 and any other cycle succeeds, so success proves the pusher
        // resolved again and created P-R2, and the cache now points at it.
        server.onRequest("POST /testexecutions") {
            if ("\"P-R1\"" in it.body!!) HttpResponse(404, """{"message":"Test cycle P-R1 was not found"}""")
            else HttpResponse(201, """{"key":"P-E7"}""")
        }
        val report = push(run("P-T1"))
        assertEquals("P-E7", report.rows.single().executionKey)
        assertEquals(listOf(CycleUse("P", null, "P-R2", created = true)), report.cycles)
        assertEquals("P-R2", cache.find("P", name)!!.cycleKey)
    }

    @Test
    fun `a lost ledger write and a fatal failure are marked on the rows`() {
        serverCreates()
        server.on("POST /testexecutions", 201, """{"key":"P-E1"}""")
        // A regular file used as the ledger's directory makes the ledger save throw, after the
        // execution was already created.
        val blocked = File(dir, "file").apply { writeText("") }
        val unsaved = push(run("P-T1"), PushLedger(File(blocked, "ledger.json"))).rows.single()
        // The row keeps the execution key but says it was not saved locally, since a later push
        // could create it again.
        assertEquals("P-E1" to "Sent, but not saved locally", unsaved.executionKey to unsaved.error)

        // A 401 is fatal: fatalError is set and every row, including Q-T1 in another project, is
        // marked as not sent.
        server.on("POST /testexecutions", 401, "")
        val fatal = push(run("P-T1", "Q-T1"))
        assertEquals("Token rejected", fatal.fatalError)
        assertEquals(listOf("Not sent: Token rejected", "Not sent: Token rejected"), fatal.rows.map { it.error })
    }

    @Test
    fun `an unmapped status is skipped before the ledger, and an override sends again`() {
        // The ledger already holds P-E1 for P-T1 in cycle P-R1.
        val ledger = PushLedger().apply { recordRemoteId("r1", "P-T1", "P-R1", "P-E1") }
        val aborted = push(run("P-T1", status = CaseStatus.ABORTED), ledger).rows.single()
        // ABORTED is not a sent status, so the row is skipped for that reason, not as already
        // sent, and carries no execution key.
        assertEquals(SkipReason.STATUS_NOT_SENT to null, aborted.skipped to aborted.executionKey)

        server.on("POST /testexecutions", 201, """{"key":"P-E2"}""")
        // The override targets P-R7, but the ledger entry is for P-R1 and PushLedger.remoteIdFor
        // matches on the cycle too, so the case is sent again.
        val again = push(run("P-T1", override = CycleOverride.All("P-R7")), ledger).rows.single()
        assertEquals(null to "P-E2", again.skipped to again.executionKey)
        assertEquals("P-R7", server.sent("POST /testexecutions").single()["testCycleKey"]!!.jsonPrimitive.content)
    }
}
