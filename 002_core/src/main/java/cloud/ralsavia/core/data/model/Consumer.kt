/*
 * Serializable consumer record with short wire names; both fields are nullable and default to
 * null.
 */
package cloud.ralsavia.core.data.model

import cloud.ralsavia.core.data.model.enums.DeviceType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Consumer(
    @SerialName("p")
    val token: String? = null,
    @SerialName("t")
    val type: DeviceType? = null
)
