/*
 * Models a serializable tag as a key, a value and a sensitivity flag, and turns it into a
 * StoredTag whose state marks it as pending deletion or pending storage.
 */
package cloud.ralsavia.core.model

import cloud.ralsavia.core.model.enums.TagState
import kotlinx.serialization.Serializable

@Serializable
data class ConsumerTag(
    val key: String,
    val value: String,
    val isSensitive: Boolean
)

/**
 * Copies all three fields unchanged; only the state differs from toPendingStored.
 */
inline fun ConsumerTag.toPendingDeleted(): StoredTag {
    return StoredTag(
        key = this.key,
        value = this.value,
        isSensitive = this.isSensitive,
        state = TagState.PENDING_DELETED
    )
}

inline fun ConsumerTag.toPendingStored(): StoredTag {
    return StoredTag(
        key = this.key,
        value = this.value,
        isSensitive = this.isSensitive,
        state = TagState.PENDING_STORED
    )
}
