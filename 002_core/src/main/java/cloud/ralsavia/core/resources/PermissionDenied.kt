/*
 * Declares the versioned /v2/consumer/permission/deny path as a Ktor resource with no parameters.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/v2/consumer/permission/deny")
class PermissionDenied
