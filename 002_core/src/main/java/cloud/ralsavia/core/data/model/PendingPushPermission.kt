/*
 * Serializable pair of nullable push-permission flags; either field missing when decoded stays
 * null.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingPushPermission(
    val permission: Boolean? = null,
    val isPending: Boolean? = null
)
