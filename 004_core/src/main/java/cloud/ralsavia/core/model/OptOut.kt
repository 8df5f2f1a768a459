package cloud.ralsavia.core.model

import cloud.ralsavia.core.model.enums.OptOutState
import kotlinx.serialization.Serializable

/**
 * Represents an Opt-Out setting.
 *
 * @property enabled Boolean flag indicating if Opt-Out is enabled.
 * @property state Current state of the Opt-Out status.
 */
@Serializable
data class OptOut(
    val enabled: Boolean,
    val state: OptOutState,
)
