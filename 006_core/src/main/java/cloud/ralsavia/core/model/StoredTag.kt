package cloud.ralsavia.core.model

import cloud.ralsavia.core.model.enums.TagState
import kotlinx.serialization.Serializable

/**
 * Represents a [ConsumerTag] together with its storage [state] on the local device.
 */
@Serializable
data class StoredTag(
    val key: String,
    val value: String,
    val isSensitive: Boolean,
    val state: TagState = TagState.PENDING_STORED
) {
    /**
     * Returns the tag in [ConsumerTag] form
     */
    fun toTag(): ConsumerTag = ConsumerTag(
        key = key,
        value = value,
        isSensitive = isSensitive
    )
}
