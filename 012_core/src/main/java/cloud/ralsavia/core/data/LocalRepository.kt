/*
 * Persists consumer state in a KMMPreference store, one string per key. Plain strings such as the
 * consumer id, push token and version are stored as they are, while tags, opt-out, config,
 * permission and reports are stored as JSON written and read through jsonIgnoreUnknown. Every
 * getter of a JSON value hands a decode failure to ExceptionHandler, prints the stack trace and
 * falls back to null or, for sets, an empty set, so a corrupted entry reads as absent instead of
 * throwing. Setters of nullable properties skip null, and the clear functions overwrite the
 * set-valued entries with an encoded empty set.
 */
package cloud.ralsavia.core.data

import cloud.ralsavia.core.data.model.ConsumerConfig
import cloud.ralsavia.core.data.model.EZTag
import cloud.ralsavia.core.data.model.OptOut
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.enums.PushPermission
import cloud.ralsavia.core.exceptions.ExceptionHandler
import cloud.ralsavia.core.extension.jsonIgnoreUnknown
import cloud.ralsavia.core.preference.KMMPreference

import kotlinx.serialization.encodeToString

class LocalRepository(private val preferences: KMMPreference) {

    /**
     * Preference keys; renaming one leaves any value already saved under the old key unread.
     */
    companion object {
        const val CONSUMER_ID_KEY = "consumer_id_key"
        const val CONSUMER_PUSH_TOKEN_KEY = "consumer_push_token_key"
        const val OPT_OUT_KEY = "opt_out"
        const val TAGS_KEY = "push_tags_key"
        const val TAG_TO_BE_SEND_KEY = "waiting_tags"
        const val TAG_TO_BE_DELETED_KEY = "deleted_tags"
        const val REPORTS_KEY = "reports_key"
        const val VERSION_KEY = "version_key"
        const val PERMISSION_KEY = "permission_key"
        const val CONSUMER_CONFIG_KEY = "consumer_config_key"
    }

    /**
     * Reads null until a value has been stored; assigning null keeps the stored id instead of
     * removing it.
     */
    var consumerId: String?
        get() = preferences.getString(CONSUMER_ID_KEY)
        set(value) {
            value?.let { preferences.put(CONSUMER_ID_KEY, it) }
        }

    /**
     * Each read decodes the whole stored set and each write re-encodes the whole set, so adding
     * one tag means reading, changing and writing back the full set.
     */
    var tags: Set<EZTag>
        get() {
            return preferences.getString(TAGS_KEY)?.let {
                try {
                    jsonIgnoreUnknown.decodeFromString<Set<EZTag>>(it)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    e.printStackTrace()
                    null
                }
            } ?: emptySet()
        }
        set(value) {
            preferences.put(TAGS_KEY, jsonIgnoreUnknown.encodeToString(value))
        }

    /**
     * A queue kept apart from tags under its own key; clearSendingTags empties it.
     */
    var tagsToBeSent: Set<EZTag>
        get() {
            return preferences.getString(TAG_TO_BE_SEND_KEY)?.let {
                try {
                    jsonIgnoreUnknown.decodeFromString<Set<EZTag>>(it)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    e.printStackTrace()
                    null
                }
            } ?: emptySet()
        }
        set(value) {
            preferences.put(TAG_TO_BE_SEND_KEY, jsonIgnoreUnknown.encodeToString(value))
        }

    /**
     * Holds plain strings rather than EZTag values; clearDeletionTags empties it.
     */
    var tagsToBeDeleted: Set<String>
        get() {
            return preferences.getString(TAG_TO_BE_DELETED_KEY)?.let {
                try {
                    jsonIgnoreUnknown.decodeFromString<Set<String>>(it)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    e.printStackTrace()
                    null
                }
            } ?: emptySet()
        }
        set(value) {
            preferences.put(TAG_TO_BE_DELETED_KEY, jsonIgnoreUnknown.encodeToString(value))
        }

    var pushToken: String?
        get() = preferences.getString(CONSUMER_PUSH_TOKEN_KEY)
        set(value) {
            value?.let { preferences.put(CONSUMER_PUSH_TOKEN_KEY, it) }
        }

    /**
     * Null both when nothing is stored and when the stored JSON cannot be decoded as OptOut, so
     * callers cannot tell those two cases apart.
     */
    var optOut: OptOut?
        get() {
            return preferences.getString(OPT_OUT_KEY)?.let {
                try {
                    jsonIgnoreUnknown.decodeFromString<OptOut>(it)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    e.printStackTrace()
                    null
                }
            }
        }
        set(value) {
            value?.let {
                preferences.put(OPT_OUT_KEY, jsonIgnoreUnknown.encodeToString(it))
            }
        }

    var version: String?
        get() = preferences.getString(VERSION_KEY)
        set(value) {
            value?.let { preferences.put(VERSION_KEY, it) }
        }

    /**
     * Follows the same decode-or-null rule as optOut under its own key, and assigning null keeps
     * the last stored config.
     */
    var consumerConfig: ConsumerConfig?
        get() {
            return preferences.getString(CONSUMER_CONFIG_KEY)?.let {
                try {
                    jsonIgnoreUnknown.decodeFromString<ConsumerConfig>(it)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    e.printStackTrace()
                    null
                }
            }
        }
        set(value) {
            value?.let {
                preferences.put(CONSUMER_CONFIG_KEY, jsonIgnoreUnknown.encodeToString(it))
            }
        }

    /**
     * Kept as JSON produced by the PushPermission serializer, not as a raw string, so it is read
     * back through the same serializer.
     */
    var permission: PushPermission?
        get() {
            return preferences.getString(PERMISSION_KEY)?.let {
                try {
                    jsonIgnoreUnknown.decodeFromString<PushPermission>(it)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    e.printStackTrace()
                    null
                }
            }
        }
        set(value) {
            value?.let {
                preferences.put(PERMISSION_KEY, jsonIgnoreUnknown.encodeToString(it))
            }
        }


    /**
     * Empty when missing or undecodable; as a Set, adding a Report equal to one already stored
     * leaves the stored count unchanged.
     */
    var pendingReports: Set<Report>
        get() {
            return preferences.getString(REPORTS_KEY)?.let {
                try {
                    jsonIgnoreUnknown.decodeFromString<Set<Report>>(it)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    e.printStackTrace()
                    null
                }
            } ?: emptySet()
        }
        set(value) {
            preferences.put(REPORTS_KEY, jsonIgnoreUnknown.encodeToString(value))
        }

    fun clearSendingTags() {
        // Writes an encoded empty set rather than removing the key, so the getter decodes it back
        // to an empty set.
        tagsToBeSent = emptySet()
    }

    fun clearDeletionTags() {
        tagsToBeDeleted = emptySet()
    }

    fun clearReports() {
        this.pendingReports = emptySet()
    }

    /**
     * Delegates entirely to KMMPreference, so what is removed depends on that store, not on the
     * keys listed above.
     */
    fun wipe() {
        preferences.wipe()
    }


}
