/*
 * Holds either a value or an exception, built through the companion factories and read via
 * getOrNull, getOrThrow, or the chainable onSuccess and onFailure callbacks.
 */
package cloud.ralsavia.core.http

data class Result<T>(private val value: T?, private val exception: Exception?) {
    fun getOrNull(): T? = if (isSuccess) value else null
    /**
     * Success means a non-null value, so success(null) is neither success nor failure, and
     * getOrThrow then throws from value!!.
     */
    val isSuccess: Boolean = value != null
    val isFailure: Boolean = exception != null

    companion object {
        fun <R> success(value: R): Result<R> = Result(value, null)
        fun <R> failure(exception: Exception?): Result<R> = Result(null, exception)
    }

    fun getOrThrow(): T {
        throwIsFailure()
        return value!!
    }

    fun onSuccess(block: (T) -> Unit): Result<T> {
        if (isSuccess) {
            block(value!!)
        }
        return this
    }

    fun onFailure(block: (Throwable) -> Unit): Result<T> {
        if (isFailure) {
            block(exception!!)
        }
        return this
    }

    fun exceptionOrNull(): Throwable? = exception

    private fun throwIsFailure() {
        if (isFailure) {
            throw exception!!
        }
    }
}
