package ge.devtool.app.model

/** How one scenario run of a test case ended. */
enum class CaseStatus { PASSED, FAILED, ABORTED, SKIPPED }
