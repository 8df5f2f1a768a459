/*
 * Holds the library's version string as a compile-time constant.
 */
package cloud.ralsavia.core

public const val LIBRARY_VERSION: String = "1.6.1"
