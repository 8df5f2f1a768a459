/*
 * Describes the running Android device using values read from Build: a display name, a fixed
 * device type, and two default consumer tags. getPlatform builds a new instance on each call.
 */
package cloud.ralsavia.core.platform

import android.os.Build
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.enums.DeviceType

class AndroidPlatform() : Platform {

    /**
     * Manufacturer, model and SDK level are joined with ", ", so a name reads like "maker, model,
     * 34".
     */
    override val name: String = "${Build.MANUFACTURER}, ${Build.MODEL}, ${Build.VERSION.SDK_INT}"

    override val type: DeviceType = DeviceType.GOOGLE

    override val defaultTags: List<ConsumerTag> = listOf(
        ConsumerTag(
            key = "OS-Version",
            value = Build.VERSION.SDK_INT.toString(),
            isBoolean = false
        ),
        ConsumerTag(
            key = "Manufacturer",
            value = Build.MANUFACTURER,
            isBoolean = false
        )
    )
}

fun getPlatform(): Platform {
    return AndroidPlatform()
}
