/*
 * Carries consumer settings to and from JSON through kotlinx.serialization, binding each property
 * to the key of the same name.
 */
package cloud.ralsavia.core.data.model

import cloud.ralsavia.core.model.EZTag
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload missing any key still decodes, and a missing key
 * cannot be told apart from an explicit null.
 */
@Serializable
data class ConsumerSettings(
    @SerialName("id")
    val id: String? = null,
    @SerialName("isReachable")
    val isReachable: Boolean? = null,
    @SerialName("permission")
    val permission: String? = null,
    @SerialName("permissionUpdatedAt")
    val permissionUpdatedAt: String? = null,
    @SerialName("isOptOut")
    val isOptOut: Boolean? = null,
    @SerialName("tokenAge")
    val tokenAge: String? = null,
    @SerialName("tags")
    val tags: List<EZTag>? = null
)
