package zephyr

import ge.devtool.app.model.CaseStatus

/** Maps [CaseStatus] to a Zephyr status label, or null when no status is reported. */
internal object StatusLabel {

    fun toLabel(status: CaseStatus): String? = when (status) {
        CaseStatus.PASSED -> "Pass"
        CaseStatus.FAILED -> "Fail"
        // Skipped and aborted cases both map to null, so neither sends a label.
        CaseStatus.SKIPPED -> null
        CaseStatus.ABORTED -> null
    }
}
