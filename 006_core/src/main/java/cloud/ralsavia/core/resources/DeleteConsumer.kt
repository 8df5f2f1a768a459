/*
 * Ktor typed resource for the /consumer path that has no parameters.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/consumer")
class DeleteConsumer(
)
