/*
 * Converts a failed Ktor response whose status lies outside the API's OK range into an
 * HttpException carrying a decoded Error, and advances the shared sync timeouts each time. Other
 * throwables and in-range statuses return normally without throwing.
 */
package cloud.ralsavia.core.data.http

import cloud.ralsavia.core.API
import cloud.ralsavia.core.MAX_SYNC_TIMEOUT
import cloud.ralsavia.core.data.model.Error
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.jsonIgnoreUnknown
import cloud.ralsavia.core.nextSyncTimeout
import cloud.ralsavia.core.syncTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.SerializationException

@Throws(HttpException::class)
suspend fun handleHttpError(exception: Throwable, request: HttpRequest) {
    if (exception is ResponseException) {
        val exceptionResponse: HttpResponse = exception.response
        if (exceptionResponse.status.value !in API.HTTP_OK_MIN..API.HTTP_OK_MAX) {
            val exceptionResponseText = exceptionResponse.bodyAsText()
            val error = try {
                jsonIgnoreUnknown.decodeFromString<Error>(exceptionResponseText)
            } catch (_: SerializationException) {
                // Bodies that are not valid Error JSON become a single raw error message, with the
                // status code and description filled in.
                Error(
                    data = null,
                    errors = listOf(exceptionResponseText),
                    code = exceptionResponse.status.value,
                    httpStatus = exceptionResponse.status.description
                )
            } finally {
                // Back off the sync interval, doubling it up to a fixed cap
                syncTimeout = nextSyncTimeout
                // This runs whether decoding succeeds or not. With nextSyncTimeout 4, syncTimeout
                // becomes 4 and nextSyncTimeout becomes 8, capped at MAX_SYNC_TIMEOUT.
                nextSyncTimeout = (syncTimeout * 2).coerceAtMost(maximumValue = MAX_SYNC_TIMEOUT)
            }
            throw HttpException(error)
        }
    }
}
