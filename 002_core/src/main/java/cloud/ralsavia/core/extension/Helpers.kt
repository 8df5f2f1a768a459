/*
 * Calls the suspending block only when both nullable arguments are non-null.
 */
package cloud.ralsavia.core.extension

internal suspend inline fun <T, E> notNull(first: T?, second: E?, block: suspend (T, E) -> Unit) {
    if (first != null && second != null) {
        block(first, second)
    }
}
