package cloud.ralsavia.core.exceptions

import org.lighthousegames.logging.logging

/**
 * Reports handled exceptions through the logging library; LOW is expected, such as an HTTP error
 * answer, MEDIUM is not.
 */
internal object ExceptionHandler {
    private val log = logging("ExceptionHandler")

    enum class Severity { LOW, MEDIUM }

    fun handleException(e: Exception, severity: Severity = Severity.MEDIUM) {
        val message = "${e::class.simpleName}: ${e.message}"
        when (severity) {
            Severity.LOW -> log.w { message }
            // Only MEDIUM hands the exception itself to the logger, so only it logs a stack trace;
            // LOW logs just the message.
            Severity.MEDIUM -> log.e(e) { message }
        }
    }
}
