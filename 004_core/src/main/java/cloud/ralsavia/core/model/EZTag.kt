package cloud.ralsavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [EZTag] is the internal model used to represent a tag.
 */
@Serializable
data class EZTag(
    @SerialName("key")
    val key: String,
    @SerialName("value")
    val value: String,
    @SerialName("ttl")
    val ttl: String? = null,
)
