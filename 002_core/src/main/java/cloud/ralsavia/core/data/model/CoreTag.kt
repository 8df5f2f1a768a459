package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * value is a var so hashValue can overwrite it in place.
 */
@Serializable
data class CoreTag(
    @SerialName("k") val key: String? = null,
    @SerialName("v") var value: String? = null,
    @SerialName("t") val ttl: String? = null,
)
