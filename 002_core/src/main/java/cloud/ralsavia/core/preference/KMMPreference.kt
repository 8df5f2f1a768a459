/*
 * Exposes the preference helpers as public methods. The overloaded put picks the stored type from
 * the value's Kotlin type, and there is a matching getter for each type.
 */
package cloud.ralsavia.core.preference

import android.content.ContextWrapper

open class KMMPreference(
    val context: ContextWrapper
) {

    fun put(key: String, value: Int) = context.putInt(key, value)

    fun put(key: String, value: String) = context.putString(key, value)

    fun put(key: String, value: Boolean) = context.putBool(key, value)

    fun put(key: String, value: Long) = context.putLong(key, value)

    fun delete(key: String) = context.delete(key)

    fun getInt(key: String, defaultValue: Int): Int = context.getInt(key, defaultValue)

    /**
     * For example, a stored "" or "   " yields null, while "a" yields "a".
     */
    fun getString(key: String): String? = context.getString(key).run {
        if (this?.isNotBlank() == true) {
            this
        } else {
            // blank values are treated as absent
            null
        }
    }

    fun getBool(key: String, defaultValue: Boolean): Boolean = context.getBool(key, defaultValue)

    /**
     * Null means absent, using the Long.MAX_VALUE sentinel in the getLong extension.
     */
    fun getLong(key: String): Long? {
        return context.getLong(key)
    }

    fun wipe() = context.wipe()
}
