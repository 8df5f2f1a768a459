package cloud.ralsavia.core

/** Library version constant. */
const val LIBRARY_VERSION = "3.0.3"
