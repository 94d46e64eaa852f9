package ge.devtool.app.model

/** Test-case keys such as `PROJ-T12`. */
object CaseKeys {
    // Project keys hold no '-', so everything before the first one is the project.
    fun projectOf(caseKey: String): String = caseKey.substringBefore('-')
}
