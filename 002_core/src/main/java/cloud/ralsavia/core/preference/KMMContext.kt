/*
 * Extension functions on ContextWrapper store and read typed values in one private
 * SharedPreferences file named by SP_NAME. Each write opens a fresh editor and ends with apply(),
 * so the change shows in memory at once while the disk write runs in the background.
 */
package cloud.ralsavia.core.preference

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

/**
 * Every read and write below uses this name, so changing it leaves earlier values stranded in the
 * old file.
 */
const val SP_NAME = "ralsavia"

internal fun ContextWrapper.putInt(key: String, value: Int) {
    getSpEditor(this).putInt(key, value).apply()
}

internal fun ContextWrapper.getInt(key: String, defaultValue: Int): Int = getSp(this).getInt(key, defaultValue)

internal fun ContextWrapper.putString(key: String, value: String) {
    getSpEditor(this).putString(key, value).apply()
}

internal fun ContextWrapper.getString(key: String): String? = getSp(this).getString(key, null)

internal fun ContextWrapper.putBool(key: String, value: Boolean) {
    getSpEditor(this).putBoolean(key, value).apply()
}

internal fun ContextWrapper.getBool(key: String, defaultValue: Boolean): Boolean = getSp(this).getBoolean(key, defaultValue)

internal fun ContextWrapper.putLong(key: String, value: Long) {
    getSpEditor(this).putLong(key, value).apply()
}

/**
 * Returns null both when the key is missing and when the stored value is exactly Long.MAX_VALUE.
 */
internal fun ContextWrapper.getLong(key: String): Long? {
    val sharedPreferences = getSp(this)
    // Long.MAX_VALUE marks a missing entry
    val value = sharedPreferences.getLong(key, Long.MAX_VALUE)
    return if (value < Long.MAX_VALUE) {
        value
    } else {
        null
    }
}

/**
 * Clears every key in the file, not only keys written through these helpers.
 */
internal fun ContextWrapper.wipe() {
    getSpEditor(this).clear().apply()
}

internal fun ContextWrapper.getAppId(): String {
    return this.packageName
}

internal fun ContextWrapper.delete(key: String) {
    getSpEditor(this).remove(key).apply()
}

private fun getSp(context: ContextWrapper): SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

private fun getSpEditor(context: ContextWrapper): SharedPreferences.Editor = getSp(context).edit()
