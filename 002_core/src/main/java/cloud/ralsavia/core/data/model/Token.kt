/*
 * Serializable holder for an optional token string stored under the short key "t", null when
 * absent.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Token(
    @SerialName("t")
    val token: String? = null
)
