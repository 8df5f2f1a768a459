/*
 * Internal serializable tag states: awaiting storage, stored, or awaiting deletion; each
 * serializes under its own constant name.
 */
package cloud.ralsavia.core.data.model.enums

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class TagState {
    @SerialName("PENDING_STORED")
    PENDING_STORED,

    @SerialName("STORED")
    STORED,

    @SerialName("PENDING_DELETED")
    PENDING_DELETED
}
