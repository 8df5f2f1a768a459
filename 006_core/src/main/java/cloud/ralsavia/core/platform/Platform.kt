/*
 * Describes a host device by display name, device type and default consumer tags.
 */
package cloud.ralsavia.core.platform

import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.enums.DeviceType

interface Platform {
    val name: String
    val type: DeviceType
    val defaultTags: List<ConsumerTag>
}
