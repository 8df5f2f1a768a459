/*
 * Serializable report pairing a ReportType with a batch id that may be null.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Report(
    val type: ReportType,
    val batchId: String?
)
