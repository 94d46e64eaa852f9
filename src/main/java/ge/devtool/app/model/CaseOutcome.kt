package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * One scenario run's result for a test case. [externalKey] is the TMS case key the scenario is
 * linked to, null when it is not linked; [key] identifies the scenario itself (its module).
 */
@Serializable
data class CaseOutcome(
    val key: String,
    val scenarioName: String,
    val externalKey: String? = null,
    val status: CaseStatus,
    val startMs: Long = 0,
    val durationMs: Long = 0,
    val attempts: Int = 1,
    val deviceName: String? = null,
    val platform: DevicePlatform? = null,
    val error: String? = null,
)
