/*
 * Defines a parameterless Ktor typed resource for the /consumer/reports path.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/consumer/reports")
class SendReport
