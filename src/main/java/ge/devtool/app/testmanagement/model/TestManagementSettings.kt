package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/**
 * Test-management configuration, stored as `test-management.json`.
 */
@Serializable
data class TestManagementSettings(
  val provider: String = "zephyr-scale-cloud",
  val baseUrl: String = "https://api.zephyrscale.smartbear.com/v2",
  val cycles: CycleSettings = CycleSettings(),
  val environments: EnvironmentSettings = EnvironmentSettings(),
  /** Jira site URL. */
  val jiraUrl: String? = null,
)
