package cloud.ralsavia.core.http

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

/**
 * Configures the HTTP client with default settings for the SDK.
 *
 * ## Configuration
 *
 * | Setting | Value | Description |
 * |---------|-------|-------------|
 * | Base URL | API host | Default API endpoint |
 * | Logging | BODY level | Logs all HTTP traffic, only when debugging |
 * | Headers | X-API-Version, X-SDK-Version | API and SDK version headers |
 *
 * Non-success responses are treated as errors.
 *
 * @param T The client engine config type
 * @param isDebug Whether debug logging is enabled
 * @param sdkVersion SDK version for X-SDK-Version header
 * @see HttpResponseValidator for error handling
 * @see contentNegotiationConfig
 */
fun <T : HttpClientEngineConfig> HttpClientConfig<T>.config(isDebug: Boolean, sdkVersion: String) {
    // With this on, any non-2xx response throws, so the validator below sees every failure instead
    // of callers checking status codes.
    expectSuccess = true
    defaultRequest {
        url("https://api.push-service.example")
    }
    // BODY level logs full request and response bodies, so logging is installed only in debug
    // builds.
    if (isDebug) {
        install(Logging) {
            logger = httpLogger
            level = LogLevel.BODY
        }
    }
    install(ContentNegotiation, contentNegotiationConfig)
    install(Resources)
    // This configures the same DefaultRequest plugin as the base URL block above, so every request
    // gets both the host and these headers.
    install(DefaultRequest) {
        // The number is sent as the header text "1".
        header("X-API-Version", 1)
        header("X-SDK-Version", sdkVersion)
    }

    HttpResponseValidator(responseValidatorConfig)
}
