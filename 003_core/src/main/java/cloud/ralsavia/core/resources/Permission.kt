/*
 * Ktor type-safe resource bound to the /consumer/permission request path.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/consumer/permission")
class Permission
