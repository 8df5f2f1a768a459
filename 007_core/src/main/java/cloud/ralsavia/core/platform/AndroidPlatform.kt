/*
 * Describes the running Android device through Platform, reading Build values once at construction
 * into a name, fixed device type, default tags and locale string.
 */
package cloud.ralsavia.core.platform

import android.os.Build
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.enums.DeviceType

class AndroidPlatform : Platform {
    override val name: String = "${Build.MANUFACTURER}, ${Build.MODEL}, ${Build.VERSION.SDK_INT}"
    override val type: DeviceType = DeviceType.GOOGLE
    override val defaultTags = listOf(
        ConsumerTag("OS-Version", Build.VERSION.SDK_INT.toString(), false),
        ConsumerTag("Manufacturer", Build.MANUFACTURER, false)
    )
    /**
     * Joins lang and country with an underscore, so "en" and "US" become "en_US".
     */
    override val local = "${lang}_$country"
}
