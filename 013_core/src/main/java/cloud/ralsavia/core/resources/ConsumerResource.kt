/*
 * Typed Ktor route for /consumer, carrying client as a query parameter.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Resource("/consumer")
@Serializable
class ConsumerResource(
    val client: String
)
