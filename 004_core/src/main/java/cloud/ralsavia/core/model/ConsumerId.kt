/*
 * Serializable consumer identity; id uses the consumer_id key, and tags missing from input decode
 * as an empty list.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsumerId(
    @SerialName("consumer_id") val id: String,
    val tags: List<ConsumerTag> = emptyList(),
)
