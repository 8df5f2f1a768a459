package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the environment configuration.
 *
 * This class holds a list of tag configurations.
 */
@Serializable
data class Environment(
    @SerialName("tc")
    val tagConfigurations: List<TagConfiguration>,
)
