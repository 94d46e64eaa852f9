/*
 * Carries the fields sent to record one execution, where environmentName and comment may be null
 * and times are in milliseconds.
 */
package zephyr

/** Payload to record one execution. */
data class ExecutionCreate(
    val projectKey: String,
    val caseKey: String,
    val cycleKey: String,
    val statusName: String,
    val environmentName: String?,
    val endedAtMs: Long,
    val durationMs: Long,
    val comment: String?,
) {
    /**
     * The text is labelled NewExecution and includes the comment in full.
     */
    override fun toString(): String =
        "NewExecution(projectKey=$projectKey, caseKey=$caseKey, cycleKey=$cycleKey, statusName=$statusName, " +
            "environmentName=$environmentName, endedAtMs=$endedAtMs, durationMs=$durationMs, comment=$comment)"
}
