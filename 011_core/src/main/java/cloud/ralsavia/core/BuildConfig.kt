package cloud.ralsavia.core

/**
 * Current ralsavia library version string.
 */
const val LIBRARY_VERSION = "1.9.2"
