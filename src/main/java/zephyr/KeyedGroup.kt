package zephyr

/** Pairs a [MergedCase] with a string key. */
internal class KeyedGroup(
    val entry: MergedCase,
    val key: String,
)
