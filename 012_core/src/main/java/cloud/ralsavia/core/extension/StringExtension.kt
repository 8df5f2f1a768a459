/*
 * String helpers for JSON decoding and encoding and for salted MD5 hashing. Both JSON helpers
 * share one Json instance that skips unknown keys while decoding.
 */
package cloud.ralsavia.core.extension

import cloud.ralsavia.core.exceptions.ExceptionHandler
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import korlibs.crypto.MD5

val jsonIgnoreUnknown = Json {
  ignoreUnknownKeys = true
}

/**
 * Hashes this string followed by [salt] with [MD5] and returns the digest as a string.
 */
fun String.toSecureHash(salt: String): String {
  return "$this$salt".encodeToByteArray().let { data ->
    MD5.digest(data).toString()
  }
}

/**
 * Any decoding error is reported, printed and turned into null, so callers see only null for every
 * parse failure.
 */
inline fun <reified T> String.fromJson(): T? {
  return try {
    jsonIgnoreUnknown.decodeFromString<T>(this)
  } catch (exception: Exception) {
    ExceptionHandler.handleException(exception)
    exception.printStackTrace()
    return null
  }
}

inline fun <reified T : Any> T.toJson(): String {
  return jsonIgnoreUnknown.encodeToString(this)
}
