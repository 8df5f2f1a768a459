/*
 * Stores typed values in one private SharedPreferences file named by SP_NAME, through extension
 * functions on ContextWrapper. Each put or delete opens a new editor and calls apply, so writes
 * are asynchronous. Each get reads the same file and falls back when the key is absent.
 */
package cloud.ralsavia.core.preference

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

const val SP_NAME = "ralsavia"

fun ContextWrapper.putInt(key: String, value: Int) = getSpEditor().putInt(key, value).apply()

fun ContextWrapper.getInt(key: String, defaultValue: Int): Int = getSp().getInt(key, defaultValue)

fun ContextWrapper.putString(key: String, value: String) = getSpEditor().putString(key, value).apply()

fun ContextWrapper.getString(key: String): String? = getSp().getString(key, null)

fun ContextWrapper.putBool(key: String, value: Boolean) = getSpEditor().putBoolean(key, value).apply()

fun ContextWrapper.getBool(key: String, defaultValue: Boolean): Boolean = getSp().getBoolean(key, defaultValue)

fun ContextWrapper.putLong(key: String, value: Long) = getSpEditor().putLong(key, value).apply()

fun ContextWrapper.getLong(key: String): Long? {
    // Long.MAX_VALUE marks a missing entry
    val defaultValue = Long.MAX_VALUE
    val value = getSp().getLong(key, defaultValue)
    // A stored value below Long.MAX_VALUE is returned as is. A stored Long.MAX_VALUE cannot be
    // told apart from a missing key, so it also yields null.
    return if (value < defaultValue) value else null
}

fun ContextWrapper.getAppId(): String = getPackageName()

fun ContextWrapper.delete(key: String) = getSpEditor().remove(key).apply()

private fun ContextWrapper.getSp(): SharedPreferences {
    return getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
}

private fun ContextWrapper.getSpEditor(): SharedPreferences.Editor {
    return getSp().edit()
}
