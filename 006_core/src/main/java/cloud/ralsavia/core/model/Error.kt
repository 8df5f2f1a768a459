/*
 * Serializable error carrying a message, a numeric code and an HTTP status held as text.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val message: String,
    val code: Int,
    val httpStatus: String
)
