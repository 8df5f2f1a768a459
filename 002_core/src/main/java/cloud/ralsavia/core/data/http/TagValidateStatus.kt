/*
 * Pairs a string key with an integer result, read from JSON fields k and r.
 */
package cloud.ralsavia.core.data.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TagValidateStatus(
    @SerialName("k") val key: String,
    @SerialName("r") val result: Int
)
