package cloud.ralsavia.core

// The library version.
public const val LIBRARY_VERSION: String = "4.2.0"
