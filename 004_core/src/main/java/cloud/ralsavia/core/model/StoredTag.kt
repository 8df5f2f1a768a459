/*
 * Stores a tag with fixed serialized field names; a missing isSensitive, ttl or state decodes to
 * false, null or PENDING_STORED.
 */
package cloud.ralsavia.core.model

import cloud.ralsavia.core.model.enums.TagState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class StoredTag(
    @SerialName("key")
    val key: String,
    @SerialName("value")
    val value: String,
    @SerialName("isSensitive")
    val isSensitive: Boolean = false,
    @SerialName("ttl")
    val ttl: String? = null,
    @SerialName("state")
    val state: TagState = TagState.PENDING_STORED
) {
    /**
     * Drops state, so callers see only key, value, isSensitive and ttl.
     */
    fun toTag(): ConsumerTag {
        return ConsumerTag(key, value, isSensitive, ttl)
    }
}
