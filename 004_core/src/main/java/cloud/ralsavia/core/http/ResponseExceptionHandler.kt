package cloud.ralsavia.core.http

import cloud.ralsavia.core.HTTP_OK_MAX
import cloud.ralsavia.core.HTTP_OK_MIN
import cloud.ralsavia.core.MAX_SYNC_TIMEOUT
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.model.Error
import cloud.ralsavia.core.nextSyncTimeout
import cloud.ralsavia.core.syncTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.SerializationException

/**
 * Handles non-2xx HTTP responses.
 *
 * Used as the HTTP client's response exception handler.
 *
 * Side-effects:
 *  - On non-2xx: parse API error body → throw [HttpException]
 *  - On parse failure: wrap raw HTTP error → throw [HttpException] with a single error string
 *  - On success or non-response exceptions: no-op (falls through)
 *  - finally: `syncTimeout = nextSyncTimeout; nextSyncTimeout = syncTimeout * 2`
 *             (capped at [MAX_SYNC_TIMEOUT])
 */
internal suspend fun handleResponseException(
    cause: Throwable,
    request: HttpRequest
) {
    // Only response exceptions carry a status to inspect; any other cause passes through
    // unchanged.
    val responseException = cause as? ResponseException ?: return

    val res = responseException.response

    val statusCode = res.status.value

    // 2xx is success → no exception
    if (statusCode in HTTP_OK_MIN..HTTP_OK_MAX) return

    // The body is read once here and reused by both the decode and the fallback error.
    val raw = res.bodyAsText()
    try {
        // Throwing inside try lets finally advance the backoff whether decoding succeeds or fails.
        throw HttpException(jsonIgnoreUnknown.decodeFromString<Error>(raw))
    } catch (_: SerializationException) {
        // A body that is not the API error shape is kept verbatim as the single error entry.
        throw HttpException(
            Error(
                null,
                listOf(raw),
                res.status.value,
                res.status.description
            )
        )
    } finally {
        // back off the sync timeout — evaluated on both exit paths
        syncTimeout = nextSyncTimeout
        // Example: 60000 becomes 120000, then 240000, until both sit at 1920000.
        nextSyncTimeout = (syncTimeout * 2).coerceAtMost(MAX_SYNC_TIMEOUT)
    }
}
