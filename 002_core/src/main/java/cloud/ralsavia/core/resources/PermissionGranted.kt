/*
 * Declares /v2/consumer/permission/grant as a Ktor resource, the parameterless counterpart of the
 * deny path.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/v2/consumer/permission/grant")
class PermissionGranted
