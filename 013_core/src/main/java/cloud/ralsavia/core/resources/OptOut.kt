package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * [Resource] for the consumer opt-out endpoint of the RalsaVia api.
 */
@Resource("/consumer/opt-out")
@Serializable
class OptOut()
