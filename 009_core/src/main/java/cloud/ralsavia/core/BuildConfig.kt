/*
 * Exposes the library version as a compile-time string constant.
 */
package cloud.ralsavia.core

const val LIBRARY_VERSION = "1.4.0"
