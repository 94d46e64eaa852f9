package ge.devtool.app.testmanagement.api

/**
 * Why a TMS request failed, normalized so the UI can react without knowing a provider's raw HTTP
 * shape. It's an [Exception], so [kotlin.runCatching] catches it.
 */
sealed class TmsFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** The server refused the request, with an optional detail. */
    class Refused(val detail: String?, val retryable: Boolean = false) :
        TmsFailure(detail ?: "Request refused")

    /** The call was cancelled. */
    class Cancelled : TmsFailure("Cancelled")

    /** The request took longer than [timeoutMs] and was stopped. */
    class Timeout(timeoutMs: Long) : TmsFailure("Took longer than ${timeoutMs / 1000} s; stopped")

    /** The token is valid but lacks permission to perform the requested operation. */
    class Forbidden(val detail: String?) :
        TmsFailure(if (detail != null) "No permission: $detail" else "No permission")

    /** The resource wasn't found. */
    class NotFound(val detail: String?) : TmsFailure(detail ?: "Not found")

    /** Too many requests. */
    class RateLimited : TmsFailure("Rate limited: too many requests")

    /** An unexpected condition. */
    class Unexpected(message: String, cause: Throwable? = null) : TmsFailure(message, cause)

    /** The token was rejected. */
    class Unauthorized : TmsFailure("Token rejected")

    /**
     * Being private, this companion exposes nothing outside TmsFailure, so any member declared
     * here is reachable only from inside TmsFailure and its nested failure classes.
     */
    private companion object
}
