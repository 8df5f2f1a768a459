package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a single notification category.
 *
 * Fields are serialized under the short keys `n`, `i` and `d`
 * instead of "name", "identifier" and "description".
 *
 * @property name The human-readable name of the category (JSON key: `n`).
 * @property identifier The identifier of the category (JSON key: `i`).
 * @property description An optional description of the category (JSON key: `d`).
 *
 * @see Consumer
 */
@Serializable
data class Category(
    @SerialName("n")
    val name: String? = null,

    @SerialName("i")
    val identifier: String? = null,

    @SerialName("d")
    val description: String? = null
)
