/*
 * Serializable opt-out record whose fields use the serialized keys "e" and "s" and default to null
 * when absent.
 */
package cloud.ralsavia.core.data.model

import cloud.ralsavia.core.data.model.enums.OptOutState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OptOut(
    @SerialName("e") val enabled: Boolean? = null,
    @SerialName("s") val state: OptOutState? = null
)
