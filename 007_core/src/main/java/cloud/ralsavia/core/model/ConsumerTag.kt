package cloud.ralsavia.core.model

import kotlinx.serialization.Serializable

/** Public representation of a tag returned to consumers. */
@Serializable
data class ConsumerTag(
    val key: String,
    val value: String,
    val isSensitive: Boolean
)
