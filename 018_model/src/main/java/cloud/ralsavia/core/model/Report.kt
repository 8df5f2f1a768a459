/*
 * Holds a report type and a message id as one serializable value.
 */
package cloud.ralsavia.core.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx plugin generates the serializer, so ReportType must also be serializable.
 */
@Serializable
data class Report(
    val type: ReportType,
    val messageId: String
)
