/*
 * Serializable report pairing a ReportType with a nullable batch id.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Report(
    @SerialName("type")
    val type: ReportType,
    @SerialName("batchId")
    val batchId: String?
)
