/*
 * Holds a tag key and a sensitivity flag, serialized under the short names "k" and "s".
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TagConfiguration(
    @SerialName("k") val key: String? = null,
    @SerialName("s") val isSensitive: Boolean? = null
)
