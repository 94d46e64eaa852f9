/*
 * Tests that the Zephyr HTTP client retries 429s, server errors and network errors with set waits
 * and try counts, stops when a wait would pass the deadline, and maps client errors to TmsFailure
 * subtypes that carry the server's message. Each test builds a client over a FakeServer whose
 * routes return queued responses, and a FakeTiming whose recorded sleeps show every wait the
 * client took.
 */
import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.TmsFailure
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import support.FakeServer
import support.FakeTiming
import support.zephyrClient
import zephyr.HttpResponse
import zephyr.ZephyrClient
import zephyr.ZephyrHttpLimits

/** Pacing, retries, the deadline and error mapping of the HTTP client. */
class ZephyrClientTest {
    /**
     * JUnit creates a new instance for each test, so routes, recorded requests and sleeps start
     * empty every time.
     */
    private val server = FakeServer()
    private val timing = FakeTiming()
    private val ok = HttpResponse(200, "done")

    /**
     * Returns the thrown failure so a test can check its subtype, message or detail; the test
     * fails if nothing is thrown.
     */
    private fun failure(call: () -> Unit): TmsFailure = assertThrows<TmsFailure> { call() }

    @Test
    fun `a 429 waits out Retry-After and gives up after the set tries`() {
        val client = zephyrClient(server, timing)
        // Retry-After "2" gives a 2 000 ms wait, and the unparseable "x" falls back to 1 000 ms
        // before the third answer succeeds.
        server.on("GET /a", HttpResponse(429, "", retryAfter = "2"), HttpResponse(429, "", retryAfter = "x"), ok)
        assertEquals("done", client.get("/a"))
        assertEquals(listOf(2_000L, 1_000L), timing.sleeps)

        server.on("GET /b", HttpResponse(429, "", retryAfter = "1"))
        // The route keeps answering 429, so the client gives up with RateLimited after five
        // requests to /v2/b: the first try plus four retries.
        assertInstanceOf(TmsFailure.RateLimited::class.java, failure { client.get("/b") })
        assertEquals(5, server.requests.count { it.uri.path == "/v2/b" })
    }

    @Test
    fun `GET retries server and network errors, POST only a refused connection or a gateway error`() {
        val client = zephyrClient(server, timing)
        // A 500 and then a timeout are both retried, with waits of 1 000 ms and then 2 000 ms.
        server.on("GET /a", HttpResponse(500, ""), HttpResponse(-1, "", networkError = "timed out"), ok)
        assertEquals("done", client.get("/a"))
        assertEquals(listOf(1_000L, 2_000L), timing.sleeps)

        server.on("GET /b", HttpResponse(500, ""))
        assertEquals("Zephyr error 500", failure { client.get("/b") }.message)
        // A 500 that keeps coming on GET is tried four times before the error reaches the caller.
        assertEquals(4, server.requests.count { it.uri.path == "/v2/b" })

        server.on("POST /c", HttpResponse(500, ""))
        assertEquals("Zephyr error 500", failure { client.post("/c", "{}") }.message)
        server.on("POST /d", HttpResponse(-1, "", networkError = "timed out"))
        assertEquals("Can't reach Zephyr (timed out)", failure { client.post("/d", "{}") }.message)
        // POST is not retried on a 500 or a timeout, so /c and /d each get a single request.
        assertEquals(2, server.requests.count { it.uri.path in setOf("/v2/c", "/v2/d") })

        // On POST, a refused connection and a 503 are both retried, so the third answer comes
        // back.
        server.on("POST /e", HttpResponse(-1, "", networkError = "connection refused", networkConnectionRefused = true), HttpResponse(503, ""), ok)
        assertEquals("done", client.post("/e", "{}"))
    }

    @Test
    fun `a wait past the deadline is a timeout`() {
        // Built directly so it gets a 10 000 ms deadline on the fake clock.
        val client = ZephyrClient(
            "https://api.zephyrscale.smartbear.com/v2", "t", timing, Deadline.start(timing, 10_000), server,
            ZephyrHttpLimits(minIntervalMs = 0),
        )
        server.on("GET /a", HttpResponse(429, "", retryAfter = "30"))
        assertEquals("Took longer than 10 s; stopped", failure { client.get("/a") }.message)
        // The 30 s Retry-After would pass the deadline, so the client fails at once without
        // sleeping.
        assertEquals(emptyList<Long>(), timing.sleeps)
    }

    @Test
    fun `client errors map to their failures with the server's message`() {
        val client = zephyrClient(server, timing)
        // The detail comes from a "message" field, an "error" field, or the raw body when the body
        // isn't JSON.
        server.on("GET /400", 400, """{"message":"Bad field"}""")
        server.on("GET /401", 401, """{"message":"ignored"}""")
        server.on("GET /403", 403, """{"error":"Read only"}""")
        server.on("GET /404", 404, "Gone")
        val refused = failure { client.get("/400") } as TmsFailure.Refused
        assertEquals("Bad field" to false, refused.detail to refused.retryable)
        assertInstanceOf(TmsFailure.Unauthorized::class.java, failure { client.get("/401") })
        assertEquals("Read only", (failure { client.get("/403") } as TmsFailure.Forbidden).detail)
        assertEquals("Gone", (failure { client.get("/404") } as TmsFailure.NotFound).detail)
        // There is one request per route, because client errors are not retried.
        assertEquals(4, server.requests.size)
    }
}
