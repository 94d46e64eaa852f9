package zephyr

/**
 * Both flags default to false, so a resolution built from a key alone reports neither created nor
 * cached.
 */
internal data class ResolvedCycle(
    val key: String,
    val created: Boolean = false,
    val cached: Boolean = false,
)
