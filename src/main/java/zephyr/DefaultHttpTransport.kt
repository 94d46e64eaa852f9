/*
 * Translates the module's HttpRequest into a JDK request, sends it on one lazily built client, and
 * copies the status, body and Retry-After header back. Header, I/O and interrupt failures become
 * responses of the same type instead of exceptions.
 */
package zephyr

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpTimeoutException
import java.time.Duration
import javax.net.ssl.SSLException

/**
 * Minimal JDK `HttpClient` adapter.
 *
 * [send] returns a regular [HttpResponse] with `statusCode = -1` and a populated
 * [HttpResponse.networkError] for transport failures instead of throwing.
 */
internal class DefaultHttpTransport(
    private val timeout: Duration = Duration.ofSeconds(30),
) : HttpTransport {

    /**
     * The client is built on the first `send`, not when the transport is constructed.
     */
    private val client: HttpClient by lazy { newClient() }

    override fun send(request: HttpRequest): HttpResponse {
        val builder = java.net.http.HttpRequest
            .newBuilder(request.uri)
            .timeout(request.timeout)

        try {
            // The JDK builder rejects invalid or restricted header names and values with
            // IllegalArgumentException, so the request ends here without touching the network.
            for ((k, v) in request.headers) builder.header(k, v)
        } catch (e: IllegalArgumentException) {
            return HttpResponse(-1, "", networkError = "invalid header")
        }

        // A null body sends no content; otherwise the string is published as the request body.
        val body = request.body?.let { java.net.http.HttpRequest.BodyPublishers.ofString(it) }
            ?: java.net.http.HttpRequest.BodyPublishers.noBody()
        builder.method(request.method, body)

        return try {
            val response = client.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
            HttpResponse(
                statusCode = response.statusCode(),
                body = response.body() ?: "",
                retryAfter = response.headers().firstValue("Retry-After").orElse(null),
            )
        } catch (e: HttpConnectTimeoutException) {
            // This catch must stay ahead of the IOException one because
            // HttpConnectTimeoutException is an IOException subclass; a connect timeout is
            // reported as refused.
            errorResult(e, connectionRefused = true)
        } catch (e: ConnectException) {
            errorResult(e, connectionRefused = true)
        } catch (e: IOException) {
            // Covers wrapped failures: an IOException whose direct cause is a ConnectException
            // still counts as refused.
            errorResult(e, connectionRefused = e.cause is ConnectException)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that the exception cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt()
            HttpResponse(-1, "", networkError = "interrupted")
        }
    }

    private fun errorResult(e: IOException, connectionRefused: Boolean): HttpResponse =
        HttpResponse(-1, "", networkError = describeError(e), networkConnectionRefused = connectionRefused)

    /**
     * Redirects are not followed, so a 3xx status reaches the caller unchanged.
     */
    private fun newClient(): HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(timeout)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()

    /**
     * Unlisted subclasses are unwrapped through their cause chain; for example, an IOException
     * caused by UnknownHostException yields "unknown host".
     */
    companion object {
        /**
         * Short category string for a transport failure; unknown types fall back to their cause.
         */
        fun describeError(e: IOException): String = when (e) {
            is HttpConnectTimeoutException -> "connection timed out"
            is HttpTimeoutException -> "timed out"
            is ConnectException -> "connection refused"
            is UnknownHostException -> "unknown host"
            is SSLException -> "TLS error"
            else -> when (val cause = e.cause) {
                is IOException -> describeError(cause)
                else -> "network error"
            }
        }
    }
}
