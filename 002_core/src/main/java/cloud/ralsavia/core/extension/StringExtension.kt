/*
 * Hashes a string with an appended salt through MD5, and converts values to and from JSON through
 * one shared Json instance, where decode failures are reported and become null.
 */
package cloud.ralsavia.core.extension

import cloud.ralsavia.core.exceptions.ExceptionHandler

import korlibs.crypto.MD5

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal fun String.toSecureHash(salt: String): String = MD5.digest((this+salt).encodeToByteArray()).toString()

/**
 * Unknown keys in the input are skipped instead of failing the decode.
 */
internal val jsonIgnoreUnknown = Json { ignoreUnknownKeys = true }

internal inline fun <reified T> String.fromJson(): T? {
    return try {
     jsonIgnoreUnknown.decodeFromString(this)
    } catch (e: Exception) {
        // Sent to the handler before the stack trace is printed, then null is returned.
        ExceptionHandler.handleException(e)
        e.printStackTrace()
        null
    }
}
internal inline fun <reified T> T.toJson(): String {
    return jsonIgnoreUnknown.encodeToString(this)
}
