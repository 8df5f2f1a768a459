/*
 * Serializable two-state value passed to the API's permission call.
 */
package cloud.ralsavia.core.model.enums

import kotlinx.serialization.Serializable

@Serializable
enum class Permission {
    GRANTED, DENIED
}
