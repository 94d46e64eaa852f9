/*
 * Serializable report whose sent and errors totals are recomputed from rows on every read rather
 * than stored.
 */
package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/**
 * Result of pushing one test run.
 */
@Serializable
data class PushReport(
    val runId: String,
    val rows: List<PushRow>,
    val cycles: List<CycleUse> = emptyList(),
    val notLinked: Int = 0,
    val notRun: Int = 0,
    val fatalError: String? = null,
) {
    /**
     * Rows whose isExecutable is false are left out of this count.
     */
    val sent: Int get() = rows.count { it.isExecutable }
    val errors: Int get() = rows.count { it.hasError }
}
