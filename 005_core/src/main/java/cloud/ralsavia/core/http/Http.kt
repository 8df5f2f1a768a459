/*
 * Creates a CIO-engine HTTP client that carries the SDK's shared request configuration.
 */
package cloud.ralsavia.core.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

internal fun getClient(sdkVersion: String, isDebug: Boolean): HttpClient {
    return HttpClient(CIO) { config(isDebug, sdkVersion) }
}
