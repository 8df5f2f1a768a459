package cloud.ralsavia.core

/**
 * Current SDK version string.
 */
const val LIBRARY_VERSION = "1.4.3"
