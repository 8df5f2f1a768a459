/*
 * Describes a test device by environment, signature and name, serialized under names matching its
 * properties; every field is required.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TestDevice(
    @SerialName("environment")
    val environment: String,
    @SerialName("signature")
    val signature: String,
    @SerialName("deviceName")
    val deviceName: String
)
