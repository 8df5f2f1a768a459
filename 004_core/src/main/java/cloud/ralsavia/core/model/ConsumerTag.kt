package cloud.ralsavia.core.model

import cloud.ralsavia.core.model.enums.TagState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [ConsumerTag] is the user facing model to store key values and have ability to mark the [ConsumerTag] as [isSensitive]
 *
 * @param key we advise that you have only alphabets in key.
 * @param value we advise that you have only alphabets, underscore and hyphen as value.
 */
@Serializable
data class ConsumerTag(
    @SerialName("key")
    val key: String,
    @SerialName("value")
    val value: String,
    @SerialName("isSensitive")
    val isSensitive: Boolean = false,
    @SerialName("ttl")
    val ttl: String? = null,
)

/**
 * Drops isSensitive, since EZTag has no such field; converting back yields false unless the caller
 * passes it again.
 */
internal inline fun ConsumerTag.toEZTag(): EZTag = EZTag(key = key, value = value, ttl = ttl)

/**
 * Same fields as the source, marked PENDING_STORED rather than PENDING_DELETED.
 */
internal inline fun ConsumerTag.toPendingStored(): StoredTag =
    StoredTag(
        key = key,
        value = value,
        isSensitive = isSensitive,
        ttl = ttl,
        state = TagState.PENDING_STORED,
    )

internal inline fun ConsumerTag.toPendingDeleted(): StoredTag =
    StoredTag(
        key = key,
        value = value,
        isSensitive = isSensitive,
        ttl = ttl,
        state = TagState.PENDING_DELETED,
    )
