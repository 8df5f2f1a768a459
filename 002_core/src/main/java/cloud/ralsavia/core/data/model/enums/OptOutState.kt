/*
 * Two serialized states for an opt-out: still pending, or already sent.
 */
package cloud.ralsavia.core.data.model.enums

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OptOutState {
    @SerialName("PENDING")
    PENDING,

    @SerialName("SENT")
    SENT
}
