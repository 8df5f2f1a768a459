package cloud.ralsavia.core

import org.lighthousegames.logging.KmLogging
import org.lighthousegames.logging.logging

/**
 * Log's wrapper
 */
internal class EZLog(logTag: String, private val logLevel: LogLevel) {
    /**
     * Every level check happens before calling this logger.
     */
    private val log = logging(logTag)

    companion object {
        private const val TAG = "ralsavia"
    }

    /**
     * Only [LogLevel.ALL] and [LogLevel.ERROR] address on this method
     */
    fun e(throwable: Throwable) {
        // ALL logs every level; any other level except NONE logs errors only when it is exactly
        // ERROR, so levels are not cumulative.
        if (all() || notNone() && logLevel == LogLevel.ERROR) {
            log.e { throwable.message ?: throwable.toString() }
        }
    }

    /**
     * Only [LogLevel.ALL] and [LogLevel.ERROR] address on this method
     */
    fun e(msg: String) {
        if (all() || notNone() && logLevel == LogLevel.ERROR) {
            log.e { msg }
        }
    }

    /**
     * Only [LogLevel.ALL] and [LogLevel.INFO] address on this method
     */
    fun i(msg: String) {
        if (all() || notNone() && logLevel == LogLevel.INFO) {
            log.i { msg }
        }
    }

    /**
     * Only [LogLevel.ALL] and [LogLevel.DEBUG] address on this method
     */
    fun d(msg: String) {
        if (all() || notNone() && logLevel == LogLevel.DEBUG) {
            log.d { msg }
        }
    }

    /**
     * Only [LogLevel.ALL] and [LogLevel.WARN] address on this method
     */
    fun w(msg: String) {
        if (all() || notNone() && logLevel == LogLevel.WARN) {
            log.w { msg }
        }
    }

    /**
     * NONE suppresses every method, including errors.
     */
    private fun notNone() = logLevel != LogLevel.NONE

    private fun all() = logLevel == LogLevel.ALL
}
