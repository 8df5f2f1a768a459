package cloud.ralsavia.core

/**
 * Library semantic version (MAJOR.MINOR.PATCH).
 */
internal const val LIBRARY_VERSION: String = "2.0.1"
