/*
 * Ktor type-safe resource for the /v2/consumer endpoint, with no parameters.
 */
package cloud.ralsavia.core.resources

import io.ktor.resources.Resource

import kotlinx.serialization.Serializable

@Suppress("UNUSED")
@Serializable
@Resource("/v2/consumer")
internal class ConsumerConfigurationResource
