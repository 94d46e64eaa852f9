package zephyr

import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.Timing

/** Test management connection settings; [toString] shows only the base URL. */
class TmsConnection(
    val baseUrl: String,
    val token: String,
    val timing: Timing,
    val deadline: Deadline,
    val preview: Boolean,
) {
    /**
     * Only the base URL is printed, so logging a connection never writes the token.
     */
    override fun toString(): String = "TmsConnection(baseUrl=$baseUrl)"
}
