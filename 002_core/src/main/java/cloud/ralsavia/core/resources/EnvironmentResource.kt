package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Type-safe API for the consumer environment
 */
@Serializable
@Resource(path = "/v2/consumer/environment")
class EnvironmentResource(
    val clientKey: String,
)
