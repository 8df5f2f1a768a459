package cloud.ralsavia.core

import java.util.Locale

/**
 * The connector is ignored; Android always gets the same platform.
 */
fun getPlatform(sdkConnector: SDKConnector?): Platform = AndroidPlatform()

internal val lang: String?
    get() = Locale.getDefault().language

internal val country: String?
    get() = Locale.getDefault().country
