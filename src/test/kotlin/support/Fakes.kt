/*
 * Provides test doubles for the Zephyr client: a fake clock whose time moves only through sleep,
 * and an in-memory transport that routes requests by method and path and records each one. Helpers
 * build a client wired to both with the minimum interval set to zero, and build JSON page bodies
 * for list endpoints.
 */
package support

import ge.devtool.app.testmanagement.api.Timing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import zephyr.HttpRequest
import zephyr.HttpResponse
import zephyr.HttpTransport
import zephyr.ZephyrClient
import zephyr.ZephyrHttpLimits
import zephyr.ZephyrTestManagementClient

/** A clock that only moves when the code sleeps, recording each sleep. */
class FakeTiming(var now: Long = 1_780_000_000_000) : Timing {
    val sleeps = mutableListOf<Long>()
    override fun nowMillis(): Long = now
    override fun sleep(millis: Long) {
        sleeps += millis
        // Advancing now lets a Deadline see the slept time without any real wait.
        now += millis
    }
    /**
     * Any random amount the client draws is zero, so the recorded waits are exact.
     */
    override fun randomUpTo(max: Long): Long = 0
}

/** Answers by "METHOD /path" (below /v2) and records every request; unknown routes get a 404. */
class FakeServer : HttpTransport {
    val requests = mutableListOf<HttpRequest>()
    /**
     * Keyed by route, so registering the same route again replaces the earlier handler.
     */
    private val routes = mutableMapOf<String, (HttpRequest) -> HttpResponse>()

    fun onRequest(route: String, handler: (HttpRequest) -> HttpResponse) {
        routes[route] = handler
    }

    /** Answers in turn, repeating the last one. */
    fun on(route: String, vararg answers: HttpResponse) {
        val queue = ArrayDeque(answers.toList())
        // With answers A, B, C, the calls return A, B, C, C, and so on; the last answer stays so
        // that retries keep seeing it.
        onRequest(route) { if (queue.size > 1) queue.removeFirst() else queue.first() }
    }

    fun on(route: String, status: Int, body: String) = on(route, HttpResponse(status, body))

    fun sent(route: String): List<JsonObject> =
        requests.filter { routeOf(it) == route }.map { Json.parseToJsonElement(it.body ?: "{}").jsonObject }

    override fun send(request: HttpRequest): HttpResponse {
        // Recorded before routing, so the count includes requests that got the default 404.
        requests += request
        return routes[routeOf(request)]?.invoke(request) ?: HttpResponse(404, """{"message":"No ${routeOf(request)}"}""")
    }

    /**
     * Strips the /v2 base so that "GET /a" matches a request to /v2/a.
     */
    private fun routeOf(request: HttpRequest) = "${request.method} ${request.uri.path.removePrefix("/v2")}"
}

/**
 * The values must already be JSON text; the page reports itself as the first and last one.
 */
fun page(vararg values: String): String =
    """{"values":[${values.joinToString(",")}],"startAt":0,"total":${values.size},"isLast":true}"""

fun zephyrClient(server: FakeServer, timing: Timing = FakeTiming()): ZephyrClient =
    ZephyrClient("https://api.zephyrscale.smartbear.com/v2", "secret", timing, transport = server, limits = ZephyrHttpLimits(minIntervalMs = 0))

internal fun zephyr(server: FakeServer, timing: Timing = FakeTiming()) = ZephyrTestManagementClient(zephyrClient(server, timing))
