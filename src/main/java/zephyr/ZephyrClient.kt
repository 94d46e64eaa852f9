package zephyr

import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.Timing
import ge.devtool.app.testmanagement.api.TmsFailure
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Duration

/**
 * Zephyr client. It paces itself to avoid 429s, honors `Retry-After` when one
 * happens, retries on transient failures, and bounds the time it waits. 4xx answers
 * are mapped by [ZephyrErrorMapper].
 */
class ZephyrClient(
    rawBaseUrl: String,
    private val token: String,
    private val timing: Timing = Timing.System,
    private val deadline: Deadline = Deadline.infinite(),
    private val transport: HttpTransport = DefaultHttpTransport(),
    private val limits: ZephyrHttpLimits = ZephyrHttpLimits(),
    allowLoopback: Boolean = false,
) {
    /**
     * Trailing slashes are stripped so a path starting with '/' never produces "//".
     */
    private val baseUrl = rawBaseUrl.trim().trimEnd('/')

    /** Error message when the base URL is unusable, else null: reported on the first API call. */
    private val configError = BaseUrlValidator.validateBaseUrl(baseUrl, allowLoopback)

    /**
     * Null until the first request, so that one is never delayed; the value is shared across calls
     * on this instance.
     */
    private var lastRequestAt: Long? = null

    /** Params with a null value are left out; the rest are URL-encoded here. */
    fun get(path: String, query: List<Pair<String, Any?>> = emptyList()): String =
        execute("GET", path, query, body = null)

    fun post(path: String, body: String): String =
        execute("POST", path, query = emptyList(), body = body)

    private fun execute(
        method: String,
        path: String,
        query: List<Pair<String, Any?>>,
        body: String?,
    ): String {
        // The validation ran at construction but only fails here, so building a client with a bad
        // URL never throws.
        configError?.let { throw TmsFailure.Refused(it, true) }
        val uri = buildUri(path, query)
        val headers = buildHeaders(hasBody = body != null)

        var rateLimitAttempts = 0
        var transientAttempts = 0
        while (true) {
            // Checked on every loop pass, so retries cannot carry on past the deadline even when
            // each individual wait fits.
            deadline.throwIfExpired()
            throttle()
            val response = transport.send(HttpRequest(method, uri, headers, body, requestTimeout()))

            when {
                response.status in successCodes -> return response.body
                response.status == 429 -> {
                    rateLimitAttempts++
                    if (rateLimitAttempts >= limits.rateLimitTries) throw TmsFailure.RateLimited()
                    // A 429 never advances transientAttempts, so rate limiting and server retries
                    // draw on separate budgets, both still capped by the deadline.
                    sleep(parseRetryAfterMillis(response.retryAfter))
                }
                // A status of -1 means no HTTP response; a malformed token or an interrupt is named directly.
                response.status == -1 && response.message in unretriedErrorMessages ->
                    throw mapTransportFailure(response)
                // A 4xx is the server's answer, not a network blip.
                response.status != -1 && response.status < 500 ->
                    throw ZephyrErrorMapper.toFailure(response.status, response.body)
                // The increment sits after shouldRetry, so it only counts failures that qualify
                // for a retry; with serverRetries = 3 a GET makes at most four attempts before
                // mapResponseFailure.
                shouldRetry(method, response) && ++transientAttempts <= limits.serverRetries ->
                    sleep(backoffDelayMs(transientAttempts))
                else -> throw mapResponseFailure(response)
            }
        }
    }

    // Reads always retry; other methods only when the failure is transient or a 502/503/504.
    private fun shouldRetry(method: String, response: HttpResponse): Boolean =
        method == "GET" || response.isTransient || response.status in retryStatusCodes

    private fun buildUri(path: String, query: List<Pair<String, Any?>>): URI {
        val params = mutableListOf<String>()
        // A null-valued param is dropped entirely rather than being sent as "null" or with an
        // empty value.
        query.filter { it.second != null }
            .forEach { params += "${it.first}=${URLEncoder.encode(it.second.toString(), StandardCharsets.UTF_8)}" }
        val queryString = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        // Only values are encoded; path and keys are joined as given, so they must already be
        // valid URI text.
        return URI.create("$baseUrl$path$queryString")
    }

    private fun buildHeaders(hasBody: Boolean): List<Pair<String, String>> = buildList {
        add("Authorization" to "Bearer $token")
        add("Accept" to "application/json")
        if (hasBody) add("Content-Type" to "application/json")
    }

    private fun requestTimeout(): Duration =
        Duration.ofMillis(minOf(limits.requestTimeoutMs, deadline.remainingMs()).coerceAtLeast(1))

    // Keeps at least minIntervalMs between the starts of two requests.
    private fun throttle() {
        lastRequestAt?.let { last ->
            val wait = limits.minIntervalMs - (timing.nowMillis() - last)
            if (wait > 0) sleep(wait)
        }
        // The time is taken after any sleep, so the gap is measured from when this request
        // actually starts, not from when it was queued.
        lastRequestAt = timing.nowMillis()
    }

    // A wait that outlives what the deadline allows isn't a response, it's a timeout.
    private fun sleep(millis: Long) {
        deadline.throwIfExpired()
        // Equality also throws: a sleep that would use up exactly the remaining time leaves
        // nothing for the next request.
        if (millis >= deadline.remainingMs()) throw TmsFailure.Timeout(deadline.timeoutMs)
        timing.sleep(millis)
    }

    // Honors a numeric Retry-After; a missing or unparsable value falls back to
    // defaultRetryAfterSeconds, and the result is clamped to maxRetryAfterSeconds.
    private fun parseRetryAfterMillis(headerValue: String?): Long {
        val seconds = headerValue?.trim()?.toLongOrNull() ?: limits.defaultRetryAfterSeconds
        // With the defaults, "120" becomes 60_000 ms, "abc" or a missing header becomes 1_000 ms,
        // and "-5" becomes 0.
        return seconds.coerceIn(0, limits.maxRetryAfterSeconds) * 1_000
    }

    // Exponential backoff with jitter: base * 2^(attempt-1) plus jitter from timing.randomUpTo.
    private fun backoffDelayMs(attempt: Int): Long =
        limits.backoffBaseMs * (1L shl (attempt - 1)) + timing.randomUpTo(limits.backoffJitterMs)

    // A raw transport string must not reach the user: each is rewritten to a readable sentence.
    private fun mapTransportFailure(response: HttpResponse): TmsFailure = when (response.message) {
        "invalid header" -> TmsFailure.Refused(
            "Invalid token: it has a line break or other character a header can't hold",
            true,
        )
        else -> TmsFailure.Unexpected("Interrupted")
    }

    // Without a response, the transport's message says more than "Zephyr error -1".
    private fun mapResponseFailure(response: HttpResponse): TmsFailure {
        // -1 stands for a request that got no HTTP response at all.
        if (response.status == -1) {
            val detail = response.message ?: "no response"
            return TmsFailure.Unexpected("Can't reach Zephyr ($detail)")
        }
        return TmsFailure.Unexpected("Zephyr error ${response.status}")
    }

    private companion object {
        val successCodes = 200..299

        // Gateway errors that are retried for any method.
        val retryStatusCodes = setOf(502, 503, 504)

        // Transport failure messages reported directly instead of being retried.
        val unretriedErrorMessages = setOf("interrupted", "invalid header")
    }
}
