package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/**
 * Controls which Test Cycle results are pushed into.
 * [CycleMode.AUTO] works from [nameTemplate] and [reuseHours];
 * [CycleMode.FIXED] uses [fixed].
 */
@Serializable
data class CycleSettings(
    val mode: CycleMode = CycleMode.AUTO,
    val nameTemplate: String = "Dev Scenario {source} {date}",
    val reuseHours: Int = 24,
    val splitByModule: Boolean = false,
    val folderId: Long? = null,
    val fixed: Map<String, String> = emptyMap(),
)
