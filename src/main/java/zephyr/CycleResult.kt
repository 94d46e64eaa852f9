package zephyr

/**
 * Both flags default to false, so a resolution built from a key alone reports neither created nor
 * reused.
 */
data class CycleResult(
    val cycleId: String,
    val created: Boolean = false,
    val reused: Boolean = false,
) {
    /** A cycle reused from the local cache may be stale, so a failed send may resolve once more. */
    val mayRetry: Boolean get() = reused
}
