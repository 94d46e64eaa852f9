package zephyr

/**
 * One answer from an [HttpTransport]. A transport failure has status -1 and a [message]; it is
 * [isTransient] when the request never reached the server (refused or connect timeout), so even a
 * POST may be sent again.
 */
class HttpResponse(
    statusCode: Int,
    val body: String,
    val retryAfter: String? = null,
    networkError: String? = null,
    networkConnectionRefused: Boolean = false,
) {
    val status: Int = statusCode
    val message: String? = networkError
    val isTransient: Boolean = networkConnectionRefused
}
