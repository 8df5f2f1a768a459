/*
 * Lists the three report kinds, each serialized under an explicit name that matches its own.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ReportType {
    @SerialName("DELIVERED")
    DELIVERED,

    @SerialName("OPENED")
    OPENED,

    @SerialName("DISMISSED")
    DISMISSED
}
