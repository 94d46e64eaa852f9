package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/**
 * One row of a push: a test case and what is sent for it.
 *
 * The identity fields are always set; the other fields are optional.
 */
@Serializable
data class PushRow(
    val caseKey: String,
    val scenarioName: String,
    val statusName: String? = null,
    val executionKey: String? = null,
    val error: String? = null,
    val skipped: SkipReason? = null,
) {
    /** True iff this row has an execution target and is not skipped. */
    val isExecutable: Boolean get() = executionKey != null && skipped == null

    /** True iff an error was recorded for this row. */
    val hasError: Boolean get() = error != null
}
