/*
 * Binds the JSON keys t and i to type and batchId; a missing key leaves its field null.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Report(
    @SerialName("t")
    val type: ReportType? = null,
    @SerialName("i")
    val batchId: String? = null
)
