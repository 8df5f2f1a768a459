package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Type-safe API for the consumer opt-in
 */
@Serializable
@Resource(path = "/consumer/opt-in")
class OptIn
