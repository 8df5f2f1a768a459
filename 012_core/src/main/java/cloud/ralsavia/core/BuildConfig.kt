/*
 * Holds the library version string as a compile-time constant.
 */
package cloud.ralsavia.core

const val LIBRARY_VERSION = "3.1.0"
