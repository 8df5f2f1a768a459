/*
 * Typed Ktor route for /consumer/opt-in, with no path or query parameters.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Resource("/consumer/opt-in")
@Serializable
class OptIn
