/*
 * Serializable wrapper for a nullable granted flag that decodes to null when the field is missing.
 */
package cloud.ralsavia.core.data.model.enums

import kotlinx.serialization.Serializable

@Serializable
data class PushPermission(
    val granted: Boolean? = null
)
