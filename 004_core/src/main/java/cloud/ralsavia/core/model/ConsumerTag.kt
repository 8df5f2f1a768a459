package cloud.ralsavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [ConsumerTag] is the user facing model to store key values and have ability to mark the [ConsumerTag] as [isSensitive]
 *
 * @param key we advise that you have only alphabets in key.
 * @param value we advise that you have only alphabets, underscore and hyphen as value.
 */
@Serializable
data class ConsumerTag(
    @SerialName("key")
    val key: String,
    @SerialName("value")
    val value: String,
    @SerialName("isSensitive")
    val isSensitive: Boolean = false,
    @SerialName("ttl")
    val ttl: String? = null,
)
