package zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A folder as the API sends it; only id and name are required, and project carries just its id.
 */
@Serializable
@SerialName("ge.devtool.app.testmanagement.zephyr.FolderDto")
data class FolderDto(
    val id: Long,
    val name: String,
    val parentId: Long? = null,
    val project: ZRef? = null,
)
