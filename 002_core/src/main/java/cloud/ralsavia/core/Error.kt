/*
 * Holds error message text for a ConsumerId missing from local storage.
 */
package cloud.ralsavia.core

object Error {
    const val CONSUMER_NOT_FOUND = "ConsumerId was not found in local storage"
}
