package ge.devtool.app.testmanagement.api

/**
 * A test-run / test-cycle status as the TMS reports it - its id, its name, whether it has been
 * archived, and an optional [color].
 */
data class TmsStatus(
    val id: Long,
    val name: String,
    val archived: Boolean = false,
    val color: String? = null,
)
