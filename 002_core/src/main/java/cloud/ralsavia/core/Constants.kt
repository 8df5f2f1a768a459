/*
 * Defines library defaults and two mutable top-level sync timeouts, both starting at one minute.
 */
package cloud.ralsavia.core

const val DEFAULT_OPT_OUT = false
const val DEFAULT_TAG_OS_VERSION = "OS-Version"
const val DEFAULT_TAG_MANUFACTURER = "Manufacturer"

const val DEFAULT_SYNC_TIMEOUT = 60000L // 60,000 milliseconds = 60 seconds = 1 minute
const val MAX_SYNC_TIMEOUT = 1920000L // 1,920,000 milliseconds = 1,920 seconds = 32 minutes

var syncTimeout: Long = DEFAULT_SYNC_TIMEOUT
/**
 * Starts equal to syncTimeout; nothing here keeps either value within MAX_SYNC_TIMEOUT.
 */
var nextSyncTimeout: Long = DEFAULT_SYNC_TIMEOUT
