package cloud.ralsavia.core.model

import kotlinx.serialization.Serializable

/**
 * Data class representing an error response.
 *
 * @property data Additional data about the error, if available.
 * @property errors List of error messages.
 * @property code Error code.
 * @property httpStatus HTTP status text.
 */
@Serializable
data class Error(
    val data: String?,
    val errors: List<String>,
    val code: Int,
    val httpStatus: String,
)
