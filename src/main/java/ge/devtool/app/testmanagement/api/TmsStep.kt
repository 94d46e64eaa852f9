package ge.devtool.app.testmanagement.api

/**
 * A TMS-agnostic test step: the [description] (action) plus optional [testData] (input),
 * [expectedResult], and [calledCaseKey], the key of a case this step calls.
 */
data class TmsStep(
    val description: String,
    val testData: String? = null,
    val expectedResult: String? = null,
    val calledCaseKey: String? = null,
)
