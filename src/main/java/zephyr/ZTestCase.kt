/*
 * Serializable test case record; only key and name are required, and absent fields take their
 * defaults.
 */
package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the Kotlin class name, tags this type in polymorphic output.
 */
@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.ZTestCase")
data class ZTestCase(
    val key: String,
    val name: String,
    val project: ZRef? = null,
    val objective: String? = null,
    val precondition: String? = null,
    val folder: ZRef? = null,
    val labels: List<String> = emptyList(),
    val status: ZRef? = null,
    val priority: ZRef? = null,
    val owner: ZOwner? = null
)
