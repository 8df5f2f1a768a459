/*
 * Ktor typed resource for /consumer that sends client as a query parameter.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/consumer")
class CreateConsumer(val client: String)
