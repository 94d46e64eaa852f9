package ge.devtool.app.testmanagement.history

/** One execution in mapped display form. */
data class CaseExecution(
    private val key: String?,
    val statusName: String?,
    val statusColor: String?,
    val endedAtMs: Long?,
    val cycleKey: String?,
    val environment: String?,
)
