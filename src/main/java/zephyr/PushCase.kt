package zephyr

/** Pairs a [MergedCase] with the status label it is sent with. */
internal class PushCase(
    val merged: MergedCase,
    val status: String,
)
