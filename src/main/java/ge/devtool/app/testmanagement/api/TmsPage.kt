package ge.devtool.app.testmanagement.api

/** A single page of a paginated listing. */
data class TmsPage<T>(
    val values: List<T>,
    val startAt: Int,
    val total: Int,
    val isLast: Boolean,
)
