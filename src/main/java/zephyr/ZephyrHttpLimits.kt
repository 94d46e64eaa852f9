package zephyr

/**
 * Every pacing, retry, and timeout knob for [ZephyrClient] in one place.
 */
data class ZephyrHttpLimits(
    /** Minimum gap between the starts of any two requests. */
    val minIntervalMs: Long = 250,
    /** Number of 429 answers after which the call fails, independent of the deadline. */
    val rateLimitTries: Int = 5,
    /** Seconds to honor a Retry-After, at most. One that outlives the deadline is a timeout instead. */
    val maxRetryAfterSeconds: Long = 60,
    /** Seconds to wait out a 429 that carries no usable Retry-After. */
    val defaultRetryAfterSeconds: Long = 1,
    /** Retries on transient failures. */
    val serverRetries: Int = 3,
    /** Base of the exponential backoff between retries, before jitter. */
    val backoffBaseMs: Long = 1_000,
    /** Jitter bound added to each backoff. */
    val backoffJitterMs: Long = 250,
    /** Per-request ceiling, further capped by the remaining deadline. */
    val requestTimeoutMs: Long = 30_000,
)
