/*
 * Under EZLog, ALL logs every level, NONE logs nothing, and each other level logs only its own
 * messages.
 */
package cloud.ralsavia.core

enum class LogLevel {
    NONE, ALL, DEBUG, ERROR, INFO, WARN
}
