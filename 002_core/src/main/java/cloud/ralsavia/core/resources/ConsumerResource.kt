/*
 * Ktor type-safe resource for /v2/consumer; client is sent as a query parameter.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource

import kotlinx.serialization.Serializable

@Suppress("UNUSED")
@Serializable
@Resource("/v2/consumer")
internal class ConsumerResource(val client: String)
