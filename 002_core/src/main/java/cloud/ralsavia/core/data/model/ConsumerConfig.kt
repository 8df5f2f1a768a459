/*
 * Deserializes an optional tagConfigurations list, which stays null when the JSON omits that key.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsumerConfig(
    @SerialName("tagConfigurations")
    val tagConfigurations: List<TagConfiguration>? = null
)
