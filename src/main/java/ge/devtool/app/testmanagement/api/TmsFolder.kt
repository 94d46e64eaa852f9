package ge.devtool.app.testmanagement.api

/** A folder in a project's folder tree. */
data class TmsFolder(
    val id: Long,
    val name: String,
    val parentId: Long?,
    val projectId: Long?,
)
