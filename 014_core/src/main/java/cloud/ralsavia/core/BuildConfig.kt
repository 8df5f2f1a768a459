package cloud.ralsavia.core

/**
 * RalsaVia Android SDK version.
 */
const val LIBRARY_VERSION = "1.6.2"
