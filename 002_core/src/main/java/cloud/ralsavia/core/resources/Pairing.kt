/*
 * Declares /test-device/pair as a serializable Ktor resource, with no parameters, for type-safe
 * routing.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/test-device/pair")
class Pairing
