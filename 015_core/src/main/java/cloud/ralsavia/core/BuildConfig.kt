/*
 * Holds a compile-time version string, visible only within this module.
 */
package cloud.ralsavia.core

internal const val LIBRARY_VERSION = "1.4.2"
