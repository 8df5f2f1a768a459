/*
 * Maps the JSON key consumer_id to id, which is null when the key is absent.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterResult(
    @SerialName("consumer_id")
    val id: String? = null,
)
