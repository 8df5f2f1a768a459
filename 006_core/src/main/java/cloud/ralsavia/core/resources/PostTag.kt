package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Typed route for the consumer tag endpoint.
 */
@Serializable
@Resource(path = "/consumer/tag")
class PostTag
