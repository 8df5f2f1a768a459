/*
 * Serializable record pairing a tag key with its result, held as a plain string.
 */
package cloud.ralsavia.core.http

import kotlinx.serialization.Serializable

@Serializable
data class TagValidateStatus(
    val key: String,
    val result: String
)
