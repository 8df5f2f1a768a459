/*
 * Carries a parsed API error; its error strings, joined by commas, become the exception message.
 */
package cloud.ralsavia.core.exceptions

import cloud.ralsavia.core.model.Error

data class HttpException(val error: Error) : RuntimeException(error.errors.joinToString(", "))
