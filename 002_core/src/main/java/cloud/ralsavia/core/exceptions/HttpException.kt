/*
 * Wraps an Error; message is its errors joined by commas, empty when null.
 */
package cloud.ralsavia.core.exceptions

import cloud.ralsavia.core.data.model.Error

internal data class HttpException(val error: Error) : RuntimeException(error.errors.orEmpty().joinToString(", "))
