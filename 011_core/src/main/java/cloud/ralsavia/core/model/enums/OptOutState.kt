package cloud.ralsavia.core.model.enums

import kotlinx.serialization.Serializable

/** Submission state of an opt-out. */
@Serializable
enum class OptOutState { PENDING_SUBMITTED, SUBMITTED }
