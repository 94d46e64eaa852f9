package zephyr

import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TmsProvider

object ZephyrProvider {
    /**
     * Order matters: the validator's error message quotes the first and last entries.
     */
    val baseUrls = listOf(
        "https://api.zephyrscale.smartbear.com/v2",
        "https://eu.api.zephyrscale.smartbear.com/v2",
    )

    val provider = TmsProvider(
        "zephyr-scale-cloud",
        "Zephyr Scale Cloud",
        baseUrls,
        ::createClient,
    )

    /**
     * Enforcement of the base URL follows the connection's enabled flag rather than a separate
     * setting.
     */
    private fun createClient(connection: TmsConnection): TestManagementClient = ZephyrTestManagementClient(
        ZephyrHttpClient(
            baseUrl = connection.baseUrl,
            token = connection.token,
            timing = connection.timing,
            deadline = connection.deadline,
            enforceBaseUrl = connection.enabled,
        ),
    )
}
