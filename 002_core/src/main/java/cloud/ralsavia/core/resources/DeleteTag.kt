package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Type-safe API for the DELETE tag
 */
@Serializable
@Resource(path = "/consumer/untag")
internal class DeleteTag
