/*
 * Builds a Ktor HTTP client on the OkHttp engine, handing the debug flag and SDK version to config
 * for setup.
 */
package cloud.ralsavia.core.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

fun getClient(sdkVersion: String, isDebug: Boolean): HttpClient =
    HttpClient(OkHttp) {
        config(this, isDebug, sdkVersion)
    }
