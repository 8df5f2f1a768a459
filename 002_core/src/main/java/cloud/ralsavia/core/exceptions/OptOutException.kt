package cloud.ralsavia.core.exceptions

/**
 * Thrown instead of sending a request while the consumer is opted out.
 */
class OptOutException : RuntimeException("Consumer is opted out, request not sent")
