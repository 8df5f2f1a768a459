/*
 * Installs two client hooks: a send interceptor that aborts requests with OptOutException while
 * the flag is set, and a receive hook that runs a callback on token-issue headers.
 */
package cloud.ralsavia.core.data.http.plugins

import cloud.ralsavia.core.API
import cloud.ralsavia.core.exceptions.OptOutException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.statement.HttpReceivePipeline

internal fun HttpClient.interceptIfOptOut(getOptOut: () -> Boolean) {
    plugin(HttpSend).intercept { request ->
        if (getOptOut()) {
            throw OptOutException()
        }
        execute(request)
    }
}

internal fun HttpClient.updateTokenIfRequired(callback: suspend () -> Unit) {
    receivePipeline.intercept(HttpReceivePipeline.After) {
        if (it.headers.contains(API.Header.TOKEN_STATE, API.Header.Values.TOKEN_ISSUE)) {
            callback()
        }
    }
}
