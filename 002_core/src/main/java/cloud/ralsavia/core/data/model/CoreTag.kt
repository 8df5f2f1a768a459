package cloud.ralsavia.core.data.model

import cloud.ralsavia.core.extension.toSecureHash
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * value is a var so hashValue can overwrite it in place.
 */
@Serializable
data class CoreTag(
    @SerialName("k") val key: String? = null,
    @SerialName("v") var value: String? = null,
    @SerialName("t") val ttl: String? = null,
)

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
