/*
 * Holds one consumer's reachability, permission, opt-out flag, token age and tags as a
 * serializable value.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.Serializable

/**
 * permissionUpdatedAt is the only field that may be null.
 */
@Serializable
data class ConsumerConfig(
    val id: String,
    val isReachable: Boolean,
    val permission: String,
    val permissionUpdatedAt: String?,
    val isOptOut: Boolean,
    val tokenAge: String,
    val tags: List<ConsumerTag>
)
