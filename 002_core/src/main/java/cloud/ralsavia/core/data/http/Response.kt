package cloud.ralsavia.core.data.http

/**
 * The success value of a request whose answer carries nothing to return.
 */
class Response private constructor() {
    companion object {
        /**
         * The single instance; the private constructor allows no other.
         */
        val EMPTY = Response()
    }
}
