package ge.devtool.app.testmanagement.push

/** The values substituted into a cycle-name template's `{project} {module} {date} {source} {branch}` placeholders. */
data class CycleNameValues(
    val project: String,
    val module: String?,
    val date: String,
    val source: String,
    val branch: String?,
)
