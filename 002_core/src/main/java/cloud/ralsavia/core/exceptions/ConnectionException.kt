package cloud.ralsavia.core.exceptions

/**
 * A failure that did not come back as an HTTP answer, such as a network or serialization error;
 * only the message of the original exception is kept.
 */
class ConnectionException(message: String?) : RuntimeException(message)
