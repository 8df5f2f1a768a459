/*
 * Publishes the library version as one top-level string constant.
 */
package cloud.ralsavia.core

/**
 * Const, so callers inline this value when compiled.
 */
const val LIBRARY_VERSION: String = "3.0.4"
