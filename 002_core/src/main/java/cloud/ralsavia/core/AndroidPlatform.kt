package cloud.ralsavia.core

import android.os.Build
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.enums.DeviceType
import java.util.Locale

// The Android implementation of the [Platform] interface.
class AndroidPlatform : Platform {

    // The name of the Android device.
    override val name: String = "${Build.MANUFACTURER}, ${Build.MODEL}, ${Build.VERSION.SDK_INT}"

    // The type of device. Always GOOGLE for Android devices.
    override val type: DeviceType = DeviceType.GOOGLE

    // The default tags for the Android device.
    override val defaultTags: List<CoreTag> =
        listOf(
            CoreTag(DEFAULT_TAG_OS_VERSION, Build.VERSION.SDK_INT.toString()),
            CoreTag(DEFAULT_TAG_MANUFACTURER, Build.MANUFACTURER),
        )

    // Locale in the form language_country, captured once at creation.
    override val local: String = "${getLang()}_${getCountry()}"
}

/**
 * Each call builds a new AndroidPlatform, so name, tags and local are read from Build and the
 * default Locale at that moment.
 */
fun getPlatform(): Platform = AndroidPlatform()

/**
 * The connector is ignored; Android always gets the same platform.
 */
fun getPlatform(sdkConnector: SDKConnector?): Platform = AndroidPlatform()

/**
 * Returns the language code of the current default Locale, which can be an empty string when no
 * language is set.
 */
fun getLang(): String? = Locale.getDefault().language

fun getCountry(): String? = Locale.getDefault().country
