/*
 * Declares the core library's version string as a compile-time constant.
 */
package cloud.ralsavia.core

const val LIBRARY_VERSION = "1.4.4"
