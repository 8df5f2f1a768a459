/*
 * Wraps the ContextWrapper preference extensions in an open class. The put overload is picked by
 * the value's type, so callers keep one object instead of a context.
 */
package cloud.ralsavia.core.preference

import android.content.ContextWrapper

open class KMMPreference(val context: ContextWrapper) {

    fun put(key: String, value: Int) = context.putInt(key, value)

    fun put(key: String, value: String) = context.putString(key, value)

    fun put(key: String, value: Boolean) = context.putBool(key, value)

    fun put(key: String, value: Long) = context.putLong(key, value)

    fun delete(key: String) = context.delete(key)

    fun getInt(key: String, defaultValue: Int): Int = context.getInt(key, defaultValue)

    /**
     * Empty or whitespace-only strings are reported as null, the same as a missing key.
     */
    fun getString(key: String): String? = context.getString(key).let {
        when {
            it.isNullOrBlank() -> null
            else -> it
        }
    }

    fun getBool(key: String, defaultValue: Boolean): Boolean = context.getBool(key, defaultValue)

    fun getLong(key: String): Long? = context.getLong(key)
}
