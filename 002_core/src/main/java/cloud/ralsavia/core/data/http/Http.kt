package cloud.ralsavia.core.data.http

import cloud.ralsavia.core.LogLevel
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

/**
 * Each call builds a new CIO client with the SDK's configuration.
 */
@Suppress("UNUSED_PARAMETER")
internal fun getClient(sdkVersion: String, isDebug: Boolean, endpoint: String?, logLevel: LogLevel): HttpClient =
    HttpClient(CIO) { config(isDebug, sdkVersion, endpoint) }
