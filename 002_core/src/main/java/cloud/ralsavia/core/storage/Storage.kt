/*
 * Defines an abstract base requiring subclasses to supply suspending synchronization.
 */
package cloud.ralsavia.core.storage

abstract class Storage {
    /**
     * Callable only from a coroutine or another suspend function.
     */
    abstract suspend fun synchronize()
}
