/*
 * Declares the library's version string as a compile-time constant.
 */
package cloud.ralsavia.core

const val LIBRARY_VERSION = "1.9.1"
