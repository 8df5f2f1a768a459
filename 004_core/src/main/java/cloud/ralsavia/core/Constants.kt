package cloud.ralsavia.core

// ─── API ─────────────────────────────────────────────────────────────────────

/** Base URL of the RalsaVia cloud API. */
internal const val API_ENDPOINT = "https://api.ez-push.cloud"

/** API version. */
internal const val API_VERSION = 1

// ─── HTTP status range ───────────────────────────────────────────────────────

/** [200..299] range of successful HTTP status codes. */
internal const val HTTP_OK_MIN = 200
/**
 * Inclusive upper bound, so 299 still counts as success and 300 is the first non-success code.
 */
internal const val HTTP_OK_MAX = 299

// ─── Auto-tag keys ───────────────────────────────────────────────────────────

/** "OS-Version" tag key. */
internal const val DEFAULT_TAG_OS_VERSION = "OS-Version"

/** "Manufacturer" tag key, e.g. "Samsung", "Apple", "Asus". */
internal const val DEFAULT_TAG_MANUFACTURER = "Manufacturer"

// ─── HTTP headers ────────────────────────────────────────────────────────────

internal const val X_TOKEN_STATE = "X-Token-State"

/** Header carrying the consumer ID. */
internal const val X_CONSUMER_ID = "X-Consumer-Id"

// Sync timeout: starts at 1 minute, doubles on each HTTP error up to 32 minutes
internal const val DEFAULT_SYNC_TIMEOUT = 60000L
/**
 * Five doublings of 60000 ms give 1920000 ms, that is 32 minutes, the backoff ceiling.
 */
internal const val MAX_SYNC_TIMEOUT = DEFAULT_SYNC_TIMEOUT * 2 * 2 * 2 * 2 * 2
/**
 * Shared mutable state; the response handler advances these two together, so writes elsewhere must
 * keep nextSyncTimeout at or above syncTimeout.
 */
internal var syncTimeout = DEFAULT_SYNC_TIMEOUT
internal var nextSyncTimeout = DEFAULT_SYNC_TIMEOUT
