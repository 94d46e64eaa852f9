package ge.devtool.app.testmanagement.api

/**
 * A supported TMS provider: a stable identifier, its display name, the API base URLs, and a
 * factory that builds its [TestManagementClient].
 */
class TmsProvider internal constructor(
    val key: String,
    private val name: String,
    val baseUrls: List<String>,
    private val clientFactory: (zephyr.TmsConnection) -> TestManagementClient,
) {
    /** Builds this provider's [TestManagementClient] for the given connection. */
    fun createClient(connection: zephyr.TmsConnection): TestManagementClient = clientFactory(connection)
}
