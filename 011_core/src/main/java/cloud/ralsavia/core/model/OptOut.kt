package cloud.ralsavia.core.model

import cloud.ralsavia.core.model.enums.OptOutState
import kotlinx.serialization.Serializable

/** Opt-out flag together with its submission state. */
@Serializable
data class OptOut(
    val enabled: Boolean,
    val state: OptOutState,
)
