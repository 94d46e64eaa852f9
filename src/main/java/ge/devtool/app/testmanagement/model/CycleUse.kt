/*
 * Serializable record linking a project, optional module and cycle key; created defaults to false.
 */
package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

@Serializable
data class CycleUse(
    val project: String,
    val module: String? = null,
    val cycleKey: String,
    val created: Boolean = false,
)
