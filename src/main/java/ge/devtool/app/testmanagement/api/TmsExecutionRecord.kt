package ge.devtool.app.testmanagement.api

/**
 * One of a test case's executions, normalized across TMSes. Only [id] is always filled; the rest
 * are best-effort from whatever fields the provider exposes.
 */
data class TmsExecutionRecord(
    val id: Long,
    val key: String?,
    val caseKey: String?,
    val statusId: Long?,
    val endedAtMs: Long?,
    val cycleId: Long?,
    val environmentId: Long?,
)
