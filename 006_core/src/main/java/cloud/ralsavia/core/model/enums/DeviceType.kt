package cloud.ralsavia.core.model.enums

import kotlinx.serialization.Serializable

/**
 * Enumeration type for the device operating system.
 */
@Serializable
enum class DeviceType {
    /**
     * Serialized by constant name, so renaming a constant breaks stored values.
     */
    GOOGLE, APPLE
}
