package zephyr

/**
 * The merged cases, plus counts of the results that were left out.
 *
 * @property notLinked how many results were not linked to a case.
 * @property notRun how many results were not run.
 */
data class MergeResult(
    val cases: List<MergedCase>,
    val notLinked: Int,
    val notRun: Int,
)
