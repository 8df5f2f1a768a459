/*
 * Device platform enum whose entries serialize as the strings "0" and "1", not their names.
 */
package cloud.ralsavia.core.data.model.enums

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DeviceType {
    @SerialName("0") GOOGLE,
    @SerialName("1") APPLE
}
