/*
 * Declares /consumer/opt-out as a Ktor resource with no properties, so it adds no path or query
 * parameters.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/consumer/opt-out")
class OptOut
