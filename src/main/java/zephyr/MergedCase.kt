package zephyr

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus

/**
 * All the outcomes one test case got in the run.
 *
 * @property decisive the outcome the case is reported by.
 * @property status the status reported for the case.
 * @property occurrences every outcome for the case.
 */
data class MergedCase(
    val caseKey: String,
    val decisive: CaseOutcome,
    val status: CaseStatus,
    val occurrences: List<CaseOutcome>,
) {
    /** The decisive outcome's scenario name. */
    val scenarioName: String get() = decisive.scenarioName

    /** The decisive outcome's key. */
    val outcomeKey: String get() = decisive.key

    /** The sum of the occurrences' durations. */
    val totalDuration: Long get() = occurrences.sumOf { it.durationMs }

    /** The latest end among the occurrences, as start plus duration. */
    val latestEndMs: Long get() = occurrences.maxOf { it.startMs + it.durationMs }
}
