@file:JvmName("CoreTagKt")

package cloud.ralsavia.core.data.model

import cloud.ralsavia.core.extension.toSecureHash

/**
 * Applies a secure hash to the value property of a [CoreTag].
 *
 * This function takes a [CoreTag] and a [licenseKey], and hashes the
 * [CoreTag]'s value with the [licenseKey]. The hashed value is then set
 * on the [CoreTag]'s value property.
 *
 * @param licenseKey The license key to use for hashing.
 * @return The [CoreTag] with the hashed value.
 */
internal fun CoreTag.hashValue(licenseKey: String): CoreTag {
    // A null value stays null. Otherwise the value is overwritten on this instance, so calling it
    // twice hashes the hash.
    this.value = this.value?.toSecureHash(licenseKey)
    return this
}
