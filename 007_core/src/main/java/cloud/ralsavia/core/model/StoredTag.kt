package cloud.ralsavia.core.model

import cloud.ralsavia.core.model.enums.TagState
import kotlinx.serialization.Serializable

/** Internal storage representation of a tag, always carrying a [TagState]. */
@Serializable
internal data class StoredTag(
    val key: String,
    val value: String,
    val isSensitive: Boolean,
    val state: TagState = TagState.PENDING_STORED
) {
    /**
     * Drops the state, so consumers never see whether a tag is pending; converting back yields the
     * PENDING_STORED default.
     */
    fun toTag(): ConsumerTag = ConsumerTag(key, value, isSensitive)
}
