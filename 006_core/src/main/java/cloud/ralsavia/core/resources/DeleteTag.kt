package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Typed route for the consumer untag endpoint.
 */
@Serializable
@Resource(path = "/consumer/untag")
class DeleteTag
