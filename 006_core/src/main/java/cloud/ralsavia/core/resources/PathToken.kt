package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Typed route for the consumer token endpoint.
 */
@Serializable
@Resource(path = "/consumer/token")
class PathToken
