/*
 * Enum of report kinds, serialized as the strings "0", "1" and "2" rather than by constant name.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ReportType {
    /**
     * Changing a serial name stops existing encoded values from decoding to this constant.
     */
    @SerialName("0")
    DELIVERED,

    @SerialName("1")
    OPENED,

    @SerialName("2")
    DISMISSED,
}
