package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only key and name are required when decoding; every other field may be absent and falls back to
 * null or an empty label list.
 */
@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZTestCase")
data class ZTestCase(
    val key: String,
    val name: String,
    val project: LinkDto? = null,
    val objective: String? = null,
    val precondition: String? = null,
    val folder: LinkDto? = null,
    val labels: List<String> = emptyList(),
    val status: LinkDto? = null,
    val priority: LinkDto? = null,
    val owner: CaseAuthorDto? = null
)
