/*
 * Typed Ktor route to the consumer reports endpoint.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Without properties, it adds no path or query parameters.
 */
@Serializable
@Resource(path = "/v2/consumer/reports")
class SendReport
