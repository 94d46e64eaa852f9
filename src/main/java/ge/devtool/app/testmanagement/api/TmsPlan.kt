package ge.devtool.app.testmanagement.api

/** A test plan and the ids of its cycles. */
data class TmsPlan(
    private val key: String,
    private val name: String,
    val cycleIds: List<Long>,
)
