/*
 * Converts an EZTag into a ConsumerTag, copying key, value and ttl.
 */
package cloud.ralsavia.core.model

/**
 * EZTag has no sensitivity flag, so callers supply isSensitive, defaulting to false.
 */
internal inline fun EZTag.toConsumerTag(isSensitive: Boolean = false): ConsumerTag = ConsumerTag(key = key, value = value, isSensitive = isSensitive, ttl = ttl)
