package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an error object.
 * It contains details about the error, including HTTP status and error code.
 *
 * @property data Additional data related to the error, if any.
 * @property errors A list of error messages.
 * @property code The code of the error.
 * @property httpStatus The HTTP status of the error.
 */
@Serializable
data class Error(
    @SerialName("d")
    val data: String? = null,

    @SerialName("e")
    val errors: List<String>? = null,

    @SerialName("c")
    val code: Int? = null,

    @SerialName("h")
    val httpStatus: String? = null,
)
