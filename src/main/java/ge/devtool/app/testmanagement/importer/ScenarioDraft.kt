/*
 * Holds a proposed scenario's name, source case key, drafted steps and tags, defaulting to
 * "draft".
 */
package ge.devtool.app.testmanagement.importer

/** A proposed scenario skeleton. */
data class ScenarioDraft(
    val name: String,
    private val externalKey: String,
    val steps: List<DraftStep>,
    private val tags: List<String> = listOf("draft"),
) {
    companion object
}
