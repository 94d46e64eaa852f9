package ge.devtool.app.testmanagement.api

/**
 * A single wall-clock budget covering an operation end to end.
 *
 * A deadline is a point in time in epoch milliseconds, created from the active [Timing] and read
 * from the same clock. [throwIfExpired] fails once the deadline is cancelled or has passed.
 */
class Deadline private constructor(
    private val clock: Timing,
    private val expiresAtMs: Long?,
    val timeoutMs: Long,
) {
    @Volatile
    private var cancelled: Boolean = false

    // Makes the next [throwIfExpired] fail, so an in-flight operation stops at its next check
    // instead of running to its natural end. The shared infinite deadline is never cancelled.
    fun cancel() {
        if (this !== INFINITE) cancelled = true
    }

    /**
     * Clamped at zero so an overdue deadline reads as expired rather than negative; the infinite
     * deadline has no expiry and reports Long.MAX_VALUE.
     */
    fun remainingMs(): Long = expiresAtMs?.let { (it - clock.nowMillis()).coerceAtLeast(0) } ?: Long.MAX_VALUE

    fun isExpired(): Boolean = remainingMs() == 0L

    fun throwIfExpired() {
        // Cancellation is checked before expiry, so a cancelled deadline that has also passed
        // reports Cancelled, not Timeout.
        if (cancelled) throw TmsFailure.Cancelled()
        if (isExpired()) throw TmsFailure.Timeout(timeoutMs)
    }

    companion object {
        private val INFINITE = Deadline(Timing.System, null, Long.MAX_VALUE)

        /** A non-expiring deadline for clients used outside a bounded operation. */
        fun infinite(): Deadline = INFINITE

        /**
         * Expiry is fixed at creation: started at 1,000 with the default 300,000 ms budget, it
         * expires at 301,000.
         */
        fun start(
            timing: Timing,
            timeoutMs: Long = 300_000L,
        ): Deadline = Deadline(timing, timing.nowMillis() + timeoutMs, timeoutMs)
    }
}
