package ge.devtool.app.testmanagement.model

import ge.devtool.app.model.CaseOutcome

/**
 * A single logical run to be pushed, with its [outcomes] as [CaseOutcome] entries.
 */
data class PushRun(
    val runId: String,
    val label: String,
    val source: RunSource,
    val outcomes: List<CaseOutcome>,
    val cycleOverride: CycleOverride?,
    /** `null` when absent. */
    val branch: String?,
    val commit: String?,
) {
    /**
     * Empty companion object, declared so that extension functions such as factories can be
     * attached as PushRun.name without changing the class.
     */
    companion object
}
