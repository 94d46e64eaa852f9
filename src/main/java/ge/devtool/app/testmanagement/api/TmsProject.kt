package ge.devtool.app.testmanagement.api

/** A TMS project reference - just id + that provider's natural key. */
data class TmsProject(
    val id: Long,
    val key: String,
)
