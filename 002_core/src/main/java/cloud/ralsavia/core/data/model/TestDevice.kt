/*
 * Serializable device record with environment, signature, name and identifier, each nullable and
 * defaulting to null when absent from input.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TestDevice(
    @SerialName("environment") val environment: String? = null,
    @SerialName("signature") val signature: String? = null,
    @SerialName("deviceName") val deviceName: String? = null,
    @SerialName("identifier") val identifier: String? = null
)
