/*
 * Serializable pairing of a consumer's settings with its configured tag list.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ConsumerConfigResponse(
    val consumerSettings: ConsumerConfig,
    val tagConfigurations: List<ConfiguredTag>,
)
