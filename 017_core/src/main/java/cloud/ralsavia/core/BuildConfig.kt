/*
 * Holds the library version as a compile-time string constant.
 */
package cloud.ralsavia.core

/**
 * Const values are inlined where used, so dependents must recompile after edits.
 */
const val LIBRARY_VERSION: String = "1.9.0"
