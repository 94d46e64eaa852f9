package ge.devtool.app.testmanagement.api

/** Filter for [TestManagementClient.listExecutions]. */
data class ExecutionQuery(
    val caseKey: String? = null,
    val cycleKey: String? = null,
    val onlyLast: Boolean = false,
)
