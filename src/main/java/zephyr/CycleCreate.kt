/*
 * Carries the fields sent to create a cycle; description and folderId may be null.
 */
package zephyr

/** Payload to create a cycle. */
data class CycleCreate(
    val projectKey: String,
    val name: String,
    val description: String?,
    val plannedStartMs: Long,
    val folderId: Long?,
) {
    /**
     * The text is labelled NewCycle, not CycleCreate.
     */
    override fun toString(): String =
        "NewCycle(projectKey=$projectKey, name=$name, description=$description, " +
            "plannedStartMs=$plannedStartMs, folderId=$folderId)"
}
