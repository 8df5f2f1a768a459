package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Type-safe API for the DELETE consumer
 */
@Serializable
@Resource(path = "/v2/consumer")
internal class DeleteConsumer
