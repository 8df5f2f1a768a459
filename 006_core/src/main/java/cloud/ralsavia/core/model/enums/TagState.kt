package cloud.ralsavia.core.model.enums

import kotlinx.serialization.Serializable

/**
 * Enumeration type for the stored state of a given tag on the local device.
 */
@Serializable
enum class TagState {
    /**
     * The tag is pending to be stored
     */
    PENDING_STORED,

    /**
     * The tag is stored on the local device
     */
    STORED,

    /**
     * The tag is pending deletion
     */
    PENDING_DELETED
}
