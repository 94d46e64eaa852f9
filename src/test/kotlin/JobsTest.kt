/*
 * End-to-end tests that drive each feature from its public entry point: the settings codec, token
 * resolution, provider and client creation, case and step browsing, pushing a run, execution
 * history and scenario drafting. Each HTTP-backed test stubs responses on a FakeServer keyed by
 * method and path and builds a client with the support zephyr helper. FakeTiming supplies the
 * clock. The assertions pin down how remote JSON is mapped and what request bodies the push sends.
 */
import com.sun.net.httpserver.HttpServer
import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.testmanagement.TokenOrigin
import ge.devtool.app.testmanagement.TokenSource
import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.TestManagementProviders
import ge.devtool.app.testmanagement.api.TmsCase
import ge.devtool.app.testmanagement.api.TmsProject
import ge.devtool.app.testmanagement.api.TmsStep
import ge.devtool.app.testmanagement.history.CaseExecution
import ge.devtool.app.testmanagement.history.CaseHistory
import ge.devtool.app.testmanagement.importer.DraftStep
import ge.devtool.app.testmanagement.importer.ScenarioSkeleton
import ge.devtool.app.testmanagement.importer.UnitRef
import ge.devtool.app.testmanagement.model.CycleMode
import ge.devtool.app.testmanagement.model.CycleSettings
import ge.devtool.app.testmanagement.model.CycleUse
import ge.devtool.app.testmanagement.model.EnvironmentSettings
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.model.RunSource
import ge.devtool.app.testmanagement.model.SkipReason
import ge.devtool.app.testmanagement.model.TestManagementSettings
import ge.devtool.app.testmanagement.model.TestManagementSettingsCodec
import ge.devtool.app.testmanagement.push.CycleCache
import ge.devtool.app.testmanagement.push.PushLedger
import ge.devtool.app.testmanagement.push.ResultPusher
import java.io.File
import java.net.InetSocketAddress
import java.time.ZoneOffset
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import support.FakeServer
import support.FakeTiming
import support.page
import support.zephyr
import zephyr.HttpResponse
import zephyr.ZephyrTestManagementClient

/** One test per job, each from its public entry point. */
class JobsTest {
    /**
     * JUnit injects a fresh temporary directory for each test, so settings written here never leak
     * between tests.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `settings are written and read back, and a missing file gives the defaults`() {
        // With no file in the directory, read returns the all-default settings rather than
        // failing.
        assertEquals(TestManagementSettings(), TestManagementSettingsCodec.read(dir))
        val settings = TestManagementSettings(
            cycles = CycleSettings(mode = CycleMode.FIXED, fixed = mapOf("P" to "P-R1")),
            environments = EnvironmentSettings(android = "Android"),
        )
        TestManagementSettingsCodec.write(dir, settings)
        assertEquals(settings, TestManagementSettingsCodec.read(dir))
        // A cycles value of the wrong JSON type makes decode throw IllegalArgumentException, and
        // the message names the file.
        val broken = assertThrows<IllegalArgumentException> { TestManagementSettingsCodec.decode("{\"cycles\": 3}") }
        assert(broken.message!!.startsWith("test-management.json is not valid: ")) { broken.message!! }
    }

    @Test
    fun `the token comes from DS_ZEPHYR_TOKEN before the saved one`() {
        // The environment value " env " wins over the saved one and is trimmed; in the next case a
        // whitespace-only value counts as unset, so the saved token is used.
        val fromEnv = TokenSource({ "saved" }, { if (it == "DS_ZEPHYR_TOKEN") " env " else null }).resolve()!!
        assertEquals("env" to TokenOrigin.ENVIRONMENT, fromEnv.value to fromEnv.origin)
        val saved = TokenSource({ "saved" }, { "  " }).resolve()!!
        assertEquals("saved" to TokenOrigin.SAVED, saved.value to saved.origin)
    }

    @Test
    fun `providers build the Zephyr client, refuse what is wrong and admit loopback in preview`() {
        // Default settings build the ZephyrTestManagementClient; any other provider name is
        // refused with a message naming the supported one.
        assertInstanceOf(ZephyrTestManagementClient::class.java, TestManagementProviders.client(TestManagementSettings(), "t"))
        val unknown = assertThrows<IllegalArgumentException> {
            TestManagementProviders.client(TestManagementSettings(provider = "other"), "t")
        }
        assertEquals("Unsupported test-management provider \"other\": use zephyr-scale-cloud.", unknown.message)

        // Port 0 picks a free port. The handler answers 200 only when the Authorization header is
        // exactly "Bearer t", so the successful listProjects call also proves the token is sent as
        // a bearer token.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v2/projects") { exchange ->
            val body = page("""{"id":1,"key":"P"}""").toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestHeaders.getFirst("Authorization") == "Bearer t") 200 else 401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val local = TestManagementSettings(baseUrl = "http://127.0.0.1:${server.address.port}/v2")
            // The plain client factory refuses the loopback URL; only createClient with preview =
            // true accepts it.
            val refused = assertThrows<IllegalArgumentException> { TestManagementProviders.client(local, "t") }
            assertEquals(
                "baseUrl must be https://api.zephyrscale.smartbear.com/v2 or https://eu.api.zephyrscale.smartbear.com/v2",
                refused.message,
            )
            val preview = TestManagementProviders.createClient(local, "t", FakeTiming(), Deadline.infinite(), preview = true)
            assertEquals(listOf(TmsProject(1, "P")), preview.listProjects())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `cases and their inline, called and script steps are browsed`() {
        val server = FakeServer()
        // The case body carries no project, yet the expected TmsCase has project P, and the nested
        // folder id and owner accountId are flattened into folderId and ownerId.
        server.on("GET /testcases/P-T1", 200, """{"key":"P-T1","name":"Log in","folder":{"id":4},"owner":{"accountId":"a1"}}""")
        // Three step kinds: an inline step whose blank testData is dropped, a call step rendered
        // as "Call P-T9" with calledCaseKey set, and an empty step that the expected list leaves
        // out.
        server.on(
            "GET /testcases/P-T1/teststeps", 200,
            page(
                """{"inline":{"description":"Open","testData":" ","expectedResult":"Form"}}""",
                """{"testCase":{"testCaseKey":"P-T9"}}""",
                """{}""",
            ),
        )
        // P-T2 has no test steps, so the client falls back to its test script.
        server.on("GET /testcases/P-T2/teststeps", 200, page())
        // The plain script "  a\n\n b " becomes two steps, "a" and "b": each line is trimmed and
        // blank lines are dropped.
        server.on("GET /testcases/P-T2/testscript", 200, """{"type":"plain","text":"  a\n\n b "}""")
        val client = zephyr(server)

        assertEquals(TmsCase("P-T1", "Log in", "P", folderId = 4, ownerId = "a1"), client.getCase("P-T1"))
        assertEquals(
            listOf(TmsStep("Open", expectedResult = "Form"), TmsStep("Call P-T9", calledCaseKey = "P-T9")),
            client.getCaseSteps("P-T1"),
        )
        assertEquals(listOf(TmsStep("a"), TmsStep("b")), client.getCaseSteps("P-T2"))
    }

    @Test
    fun `a run is pushed into a new cycle once and skipped when pushed again`() {
        val server = FakeServer()
        // No existing cycle is listed, so the push must create one.
        server.on("GET /testcycles", 200, page())
        server.on("POST /testcycles", 201, """{"id":5,"key":"P-R5"}""")
        var executions = 0
        // The counter makes every execution key distinct, so a second execution created by mistake
        // would show up as P-E2.
        server.onRequest("POST /testexecutions") { zephyr.HttpResponse(201, """{"id":9,"key":"P-E${++executions}"}""") }
        // The padded environment name is expected as "Android" in the request body.
        val settings = TestManagementSettings(environments = EnvironmentSettings(android = " Android "))
        val timing = FakeTiming()
        // A UTC zone keeps the date in the cycle name independent of the machine's time zone.
        val pusher = ResultPusher(zephyr(server, timing), settings, PushLedger(), CycleCache(), timing, zone = ZoneOffset.UTC)
        val start = 1_780_000_000_000
        // The two P-T1 outcomes are attempts of one case and become a single execution; the
        // SKIPPED P-T2 outcome is not sent and counts as not run.
        val run = PushRun(
            "r1", "Nightly", RunSource.CI,
            listOf(
                CaseOutcome("m", "Login", "P-T1", CaseStatus.PASSED, start, 2_000, 1, "Pixel", DevicePlatform.ANDROID),
                CaseOutcome("m", "Login", "P-T1", CaseStatus.FAILED, start + 5_000, 3_000, 1, "Pixel", DevicePlatform.ANDROID, "Boom\nat x"),
                CaseOutcome("m", "Logout", "P-T2", CaseStatus.SKIPPED, start),
            ),
            cycleOverride = null, branch = "main", commit = "0123456789",
        )

        val report = pusher.push(run)

        // The name combines the run source (CI) and a date. PushRulesTest expects the same name
        // with outcomes that start at 0, so the date does not come from the outcomes.
        assertEquals("Dev Scenario CI 2026-05-28", server.sent("POST /testcycles").single()["name"]!!.jsonPrimitive.content)
        val sent = server.sent("POST /testexecutions").single()
        // Worked values: the worst attempt wins, giving Fail; executionTime is the sum of the
        // durations, 2 000 + 3 000 = 5 000; actualEndDate is the end of the last attempt, start +
        // 5 000 + 3 000 ms. The comment holds the first line of the error, then one numbered line
        // per attempt, then a footer whose commit is cut to seven characters.
        assertEquals(
            mapOf(
                "testCaseKey" to "P-T1", "testCycleKey" to "P-R5", "statusName" to "Fail", "environmentName" to "Android",
                "actualEndDate" to "2026-05-28T20:26:48Z", "executionTime" to "5000",
                "comment" to "Boom<br>1. Login on Pixel: passed<br>2. Login on Pixel: failed: Boom<br>" +
                    "Dev Scenario · Pixel · main@0123456 · run r1",
            ),
            sent.filterKeys { it != "projectKey" }.mapValues { it.value.jsonPrimitive.content },
        )
        assertEquals(listOf("P-E1"), report.rows.map { it.executionKey })
        assertEquals(listOf(CycleUse("P", null, "P-R5", created = true)), report.cycles)
        // One execution was sent, and the skipped P-T2 is the one case not run.
        assertEquals(1 to 1, report.sent to report.notRun)

        // The same ledger instance recorded P-E1, so the second push reports ALREADY_SENT with
        // that key and makes no new POST.
        val again = pusher.push(run)
        assertEquals(SkipReason.ALREADY_SENT, again.rows.single().skipped)
        assertEquals("P-E1", again.rows.single().executionKey)
        assertEquals(1, server.sent("POST /testexecutions").size)
    }

    @Test
    fun `history maps statuses, cycles and environments, newest first`() {
        val server = FakeServer()
        // P-E2 has no status or end date, so all its mapped fields are null and it sorts after the
        // dated executions. P-E3's cycle 8 has no stub, and the expected cycle and environment for
        // it are null.
        server.on(
            "GET /testexecutions", 200,
            page(
                """{"id":1,"key":"P-E1","testExecutionStatus":{"id":1},"actualEndDate":"2026-01-01T00:00:00Z","testCycle":{"id":7},"environment":{"id":3}}""",
                """{"id":2,"key":"P-E2"}""",
                """{"id":3,"key":"P-E3","testExecutionStatus":{"id":2},"actualEndDate":"2026-02-01T00:00:00Z","testCycle":{"id":8}}""",
            ),
        )
        server.on("GET /statuses", 200, page("""{"id":1,"name":"Pass","color":"#0f0"}""", """{"id":2,"name":"Fail","color":"#f00"}"""))
        server.on("GET /environments", 200, page("""{"id":3,"name":"Android"}"""))
        server.on("GET /testcycles/7", 200, """{"key":"P-R7","name":"Seven"}""")

        // Times are the epoch milliseconds of actualEndDate; status names and colours come from
        // /statuses and environment names from /environments.
        assertEquals(
            listOf(
                CaseExecution("P-E3", "Fail", "#f00", 1_769_904_000_000, null, null),
                CaseExecution("P-E1", "Pass", "#0f0", 1_767_225_600_000, "P-R7", "Android"),
                CaseExecution("P-E2", null, null, null, null, null),
            ),
            CaseHistory(zephyr(server)).recent("P-T1"),
        )
    }

    @Test
    fun `history fetches the newest executions from the tail when the first page is not the last`() {
        val server = FakeServer()
        // The handler serves 60 executions in pages chosen by startAt and maxResults, and sets
        // isLast only when a page ends with id 60.
        server.onRequest("GET /testexecutions") { request ->
            val query = request.uri.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val ids = (1..60).drop(query.getValue("startAt").toInt()).take(query.getValue("maxResults").toInt())
            val values = ids.joinToString(",") { """{"id":$it,"key":"P-E$it"}""" }
            HttpResponse(200, """{"values":[$values],"startAt":${query["startAt"]},"total":60,"isLast":${ids.lastOrNull() == 60}}""")
        }
        server.on("GET /statuses", 200, page())

        // Only the five newest, 60 down to 56, are expected, so recent must read them from the end
        // of the list rather than from the first page.
        assertEquals(
            (60 downTo 56).map { CaseExecution("P-E$it", null, null, null, null, null) },
            CaseHistory(zephyr(server)).recent("P-T1"),
        )
    }

    @Test
    fun `a draft reuses a matching unit and leaves a TODO for a called case`() {
        // The unit's name includes "the" and lacks the step's <i> tag, yet the expected match for
        // step 1 has a score of 1.0.
        val login = UnitRef("u1", "open the login screen")
        val draft = ScenarioSkeleton.draft(
            TmsCase("P-T1", "<b>Log  in</b>", "P"),
            listOf(
                TmsStep("Open <i>login</i> screen"),
                TmsStep("Open login screen", calledCaseKey = "P-T2"),
                TmsStep("Tap &amp; hold", testData = "x", expectedResult = "y"),
            ),
            listOf(login),
        )
        // Tags are stripped, the double space collapses and the name is lowercased: "<b>Log
        // in</b>" becomes "log in".
        assertEquals("log in", draft.name)
        assertEquals(DraftStep.UseUnit(1, login, 1.0), draft.steps[0])
        assertInstanceOf(DraftStep.Todo::class.java, draft.steps[1])
        // &amp; is decoded back to &, and testData and expectedResult each get their own comment
        // line.
        assertEquals(listOf("// TODO: Tap & hold", "// Data: x", "// Expected: y"), (draft.steps[2] as DraftStep.Todo).commentLines())
    }
}
