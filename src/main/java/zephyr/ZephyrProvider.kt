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
     * A preview connection admits a loopback http(s) base URL; any other accepts only the
     * provider's https URLs.
     */
    private fun createClient(connection: TmsConnection): TestManagementClient = ZephyrTestManagementClient(
        ZephyrClient(
            rawBaseUrl = connection.baseUrl,
            token = connection.token,
            timing = connection.timing,
            deadline = connection.deadline,
            allowLoopback = connection.preview,
        ),
    )
}
