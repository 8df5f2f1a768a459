/*
 * Holds the library's version string as a compile-time constant visible only within this module.
 */
package cloud.ralsavia.core

internal const val LIBRARY_VERSION = "1.5.0"
