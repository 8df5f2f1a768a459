@file:JvmName("AndroidPlatformKt")

package cloud.ralsavia.core.platform

/**
 * Creates a new AndroidPlatform on each call rather than caching one.
 */
fun getPlatform(): Platform {
    return AndroidPlatform()
}
