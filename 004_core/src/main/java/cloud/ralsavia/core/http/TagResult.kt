/*
 * Lists the three outcomes a tag check can report.
 */
package cloud.ralsavia.core.http

internal enum class TagResult { MUST_BE_SENSITIVE, NOT_FOUND, OK }
