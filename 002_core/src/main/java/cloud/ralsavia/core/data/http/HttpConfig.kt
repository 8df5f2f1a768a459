/*
 * Applies shared Ktor client setup: responses with status 300 or above throw, and the validator
 * passes them to handleHttpError. JSON bodies decode with unknown keys ignored, and every request
 * carries the SDK version and device language headers.
 */
package cloud.ralsavia.core.data.http

import cloud.ralsavia.core.getPlatform
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

internal fun <T : HttpClientEngineConfig> HttpClientConfig<T>.config(
    isDebug: Boolean,
    sdkVersion: String,
    endpoint: String?,
) {
    // Without this, error statuses would come back as ordinary responses and never reach
    // handleHttpError.
    expectSuccess = true

    defaultRequest {
        // A null endpoint sets no base URL, so each request relies on its own URL.
        endpoint?.let { url(it) }
    }

    if (isDebug) {
        install(Logging) {
            level = LogLevel.ALL
        }
    }

    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true })
    }
    install(Resources)

    install(DefaultRequest) {
        header("X-SDK-Version", sdkVersion)
        header("X-Device-Language", getPlatform().local)
    }
    HttpResponseValidator { handleResponseExceptionWithRequest(::handleHttpError) }
}
