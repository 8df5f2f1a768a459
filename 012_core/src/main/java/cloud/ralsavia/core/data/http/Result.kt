/*
 * Holds an operation's outcome as either a value or an exception, and judges success or failure by
 * which one is non-null. Callers build instances through success or failure. They then read them
 * with the getters or chain onSuccess and onFailure, which return the same instance. Building a
 * failure also reports its exception.
 */
package cloud.ralsavia.core.data.http

import cloud.ralsavia.core.exceptions.ExceptionHandler
import cloud.ralsavia.core.exceptions.HttpException

data class Result<out T>(
  private val value: T?,
  private val exception: Exception?
) {
  val isSuccess: Boolean
    get() = value != null
  val isFailure: Boolean
    get() = exception != null

  fun getOrNull(): T? {
    return value.takeIf { isSuccess }
  }

  fun getOrThrow(): T {
    throwIsFailure()
    return value!!
  }

  fun onSuccess(block: (T) -> Unit): Result<T> {
    if (isSuccess) block(value!!)
    return this
  }

  fun onFailure(block: (Exception) -> Unit): Result<T> {
    if (isFailure) block(exception!!)
    return this
  }

  fun exceptionOrNull(): Exception? {
    return exception.takeIf { isFailure }
  }

  private fun throwIsFailure() {
    if (isFailure) {
      throw exception!!
    }
  }

  companion object {
    fun <T> success(value: T): Result<T> {
      return Result(value, null)
    }
    /**
     * An HttpException is reported at LOW severity and any other exception at the handler's
     * default. A null exception is reported as a new MEDIUM one.
     */
    fun <T> failure(exception: Exception?): Result<T> {
      exception?.let {
        if (it is HttpException) {
          ExceptionHandler.handleException(it, ExceptionHandler.Severity.LOW)
        } else {
          ExceptionHandler.handleException(it)
        }
      } ?: ExceptionHandler.handleException(
        Exception("Exception null in Result.failure"),
        ExceptionHandler.Severity.MEDIUM,
      )
      return Result(null, exception)
    }
  }
}
