package cloud.ralsavia.core

import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.enums.DeviceType

// Describes the platform the SDK runs on.
interface Platform {

    // The name of the platform.
    val name: String

    // The type of device.
    val type: DeviceType

    // The default tags for the platform.
    val defaultTags: List<CoreTag>

    // Locale in the form language_country.
    val local: String
}
