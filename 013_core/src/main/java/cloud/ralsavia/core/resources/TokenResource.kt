package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * [Resource] for the consumer token endpoint of the RalsaVia api.
 */
@Resource("/consumer/token")
@Serializable
class TokenResource()
