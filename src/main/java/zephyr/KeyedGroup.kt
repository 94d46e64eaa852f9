package zephyr

/** Pairs a [MergedCase] with the status label it is sent with. */
internal class KeyedGroup(
    val merged: MergedCase,
    val status: String,
)
