package cloud.ralsavia.core.extension

import korlibs.crypto.MD5

/**
 * Returns the MD5 digest of the string concatenated with [salt].
 */
internal fun String.toSecureHash(salt: String): String {
    // Salt is appended after the string, so swapping the order changes the digest.
    return MD5.digest("$this$salt".encodeToByteArray()).toString()
}
