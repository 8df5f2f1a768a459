/*
 * Holds a serializable consumer configuration of tag list and two optional flags under one-letter
 * serial names.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys absent from input decode as null.
 */
@Serializable
data class ConsumerConfiguration(
    @SerialName("t") val coreTags: List<CoreTag>? = null,
    @SerialName("o") val optOut: Boolean? = null,
    @SerialName("p") val permission: Boolean? = null,
)
