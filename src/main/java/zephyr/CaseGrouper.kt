package zephyr

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus

/**
 * Groups outcomes by their external key and picks the worst status per key.
 *
 *  - Worst status wins: `Failed > Aborted > Passed`.
 *  - `Skipped` entries are dropped.
 *  - Entries with a null or blank external key are ignored.
 *
 * The result also carries how many entries were dropped for lacking a key and how many for being skipped.
 */
internal object CaseGrouper {

    private val statusRanks: Map<CaseStatus, Int> = mapOf(
        CaseStatus.PASSED to 0,
        CaseStatus.ABORTED to 1,
        CaseStatus.FAILED to 2,
    )

    /**
     * Input order is preserved: keys appear in first-seen order, and the representative is the
     * earliest entry holding the worst status.
     */
    fun groupOutcomes(outcomes: List<CaseOutcome>): MergeResult {
        val withKey = outcomes.filter { !it.externalKey.isNullOrBlank() }
        // Skipped entries must be removed before ranking, because `getValue` throws for any status
        // missing from `statusRanks`.
        val active = withKey.filter { it.status != CaseStatus.SKIPPED }

        val groups = LinkedHashMap<String, MutableList<CaseOutcome>>()
        for (outcome in active) {
            // Keys are trimmed, so " A-1" and "A-1" land in one group. `orEmpty` never applies
            // here, since blank keys were already filtered out.
            groups.getOrPut(outcome.externalKey.orEmpty().trim()) { mutableListOf() }.add(outcome)
        }

        val cases = groups.map { (key, list) ->
            val worst = list.maxOf { statusRanks.getValue(it.status) }
            val representative = list.first { statusRanks.getValue(it.status) == worst }
            MergedCase(
                caseKey = key,
                decisive = representative,
                status = representative.status,
                occurrences = list,
            )
        }
        // Keyless entries are counted before skipped ones, so a keyless skipped entry counts only
        // as unknown.
        val droppedUnknown = outcomes.size - withKey.size
        val droppedSkipped = withKey.size - active.size
        return MergeResult(cases, droppedUnknown, droppedSkipped)
    }
}
