package cloud.ralsavia.core.model

import cloud.ralsavia.core.model.enums.TagState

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
