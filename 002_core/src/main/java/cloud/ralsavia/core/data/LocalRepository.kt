/*
 * Persists SDK state in a KMMPreference, keeping plain values as strings or ints and turning
 * structured values (tag sets, opt-out, environment, permissions, reports) into JSON through
 * jsonIgnoreUnknown. Nothing is cached, so every getter reads storage again and every setter
 * writes it at once. When stored JSON fails to decode, the error goes to ExceptionHandler and is
 * printed, and the getter returns a fallback: an empty set, null, or a permission that is not
 * pending. Nullable setters ignore null, so assigning null never removes a stored value; the clear
 * methods write empty sets instead.
 */
package cloud.ralsavia.core.data

import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.Environment
import cloud.ralsavia.core.data.model.OptOut
import cloud.ralsavia.core.data.model.PendingPushPermission
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.enums.PushPermission
import cloud.ralsavia.core.exceptions.ExceptionHandler
import cloud.ralsavia.core.extension.jsonIgnoreUnknown
import cloud.ralsavia.core.preference.KMMPreference
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

// Local storage for SDK state, backed by [KMMPreference].
public class LocalRepository(
    private val preferences: KMMPreference,
) {

    // Get or set the consumer ID.
    public var consumerId: String?
        get() = preferences.getString(CONSUMER_ID_KEY)
        set(value) {
            // Assigning null is a no-op, so the previous consumer ID stays stored until wipe.
            value?.let { preferences.put(CONSUMER_ID_KEY, it) }
        }

    // Get or set the consumer tags.
    public var tags: Set<CoreTag>
        get() = preferences.getString(TAGS_KEY)?.let {
            // Corrupt or incompatible JSON is reported and read as an empty set instead of
            // throwing; unknown fields are tolerated by jsonIgnoreUnknown.
            try {
                jsonIgnoreUnknown.decodeFromString(SetSerializer(CoreTag.serializer()), it)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                e.printStackTrace()
                null
            }
        } ?: emptySet()
        set(value) {
            // An empty set is stored as an empty JSON array rather than deleting the key.
            preferences.put(
                TAGS_KEY,
                jsonIgnoreUnknown.encodeToString(SetSerializer(CoreTag.serializer()), value),
            )
        }

    /**
     * Tags queued for sending are kept apart from tags under their own key, with the same
     * empty-set fallback on missing or undecodable data.
     */
    public var tagsToBeSent: Set<CoreTag>
        get() = preferences.getString(TAG_TO_BE_SEND_KEY)?.let {
            try {
                jsonIgnoreUnknown.decodeFromString(SetSerializer(CoreTag.serializer()), it)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                e.printStackTrace()
                null
            }
        } ?: emptySet()
        set(value) {
            preferences.put(
                TAG_TO_BE_SEND_KEY,
                jsonIgnoreUnknown.encodeToString(SetSerializer(CoreTag.serializer()), value),
            )
        }

    /**
     * Tag keys queued for deletion are stored as a JSON set of plain strings.
     */
    public var tagsToBeDeleted: Set<String>
        get() = preferences.getString(TAG_TO_BE_DELETED_KEY)?.let {
            try {
                jsonIgnoreUnknown.decodeFromString(SetSerializer(String.serializer()), it)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                e.printStackTrace()
                null
            }
        } ?: emptySet()
        set(value) {
            preferences.put(
                TAG_TO_BE_DELETED_KEY,
                jsonIgnoreUnknown.encodeToString(SetSerializer(String.serializer()), value),
            )
        }

    // Get or set the push token.
    public var pushToken: String?
        get() = preferences.getString(CONSUMER_PUSH_TOKEN_KEY)
        set(value) {
            // Assigning null keeps the old token, so a token can be replaced but not cleared
            // through this property.
            value?.let { preferences.put(CONSUMER_PUSH_TOKEN_KEY, it) }
        }

    // Get or set the opt-out status.
    public var optOut: OptOut?
        get() = preferences.getString(OPT_OUT_KEY)?.let {
            try {
                jsonIgnoreUnknown.decodeFromString(OptOut.serializer(), it)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                e.printStackTrace()
                null
            }
        }
        set(value) {
            // Null is ignored, so the last stored opt-out survives an attempt to reset it.
            value?.let { preferences.put(OPT_OUT_KEY, jsonIgnoreUnknown.encodeToString(OptOut.serializer(), it)) }
        }

    /**
     * The environment is stored as JSON; reading gives null when nothing is stored or decoding
     * fails.
     */
    public var environment: Environment?
        get() = preferences.getString(ENVIRONMENT)?.let {
            try {
                jsonIgnoreUnknown.decodeFromString(Environment.serializer(), it)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                e.printStackTrace()
                null
            }
        }
        set(value) {
            value?.let { preferences.put(ENVIRONMENT, jsonIgnoreUnknown.encodeToString(Environment.serializer(), it)) }
        }

    // Get or set the pending push permission status.
    public var pendingPermission: PendingPushPermission
        get() = preferences.getString(PENDING_PERMISSION_KEY)?.let {
            // Missing or unreadable data falls back to PendingPushPermission(null, false) rather
            // than null.
            try {
                jsonIgnoreUnknown.decodeFromString(PendingPushPermission.serializer(), it)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                e.printStackTrace()
                null
            }
        } ?: PendingPushPermission(null, false)
        set(value) {
            // Unlike the nullable properties, this setter always writes because its type cannot be
            // null.
            preferences.put(PENDING_PERMISSION_KEY, jsonIgnoreUnknown.encodeToString(PendingPushPermission.serializer(), value))
        }

    // Get or set the current push permission status.
    public var permission: PushPermission?
        get() = preferences.getString(PERMISSION_KEY)?.let {
            try {
                jsonIgnoreUnknown.decodeFromString(PushPermission.serializer(), it)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                e.printStackTrace()
                null
            }
        }
        set(value) {
            // The permission enum is stored in its serialized JSON form; a null assignment leaves
            // the stored value unchanged.
            value?.let { preferences.put(PERMISSION_KEY, jsonIgnoreUnknown.encodeToString(PushPermission.serializer(), it)) }
        }

    // Get or set the pending reports.
    public var pendingReports: Set<Report>
        get() = preferences.getString(REPORTS_KEY)?.let {
            try {
                jsonIgnoreUnknown.decodeFromString(SetSerializer(Report.serializer()), it)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                e.printStackTrace()
                null
            }
        } ?: emptySet()
        set(value) {
            // The whole set is rewritten on each assignment, so adding one report means reading
            // the set, adding to a copy and writing it back.
            preferences.put(REPORTS_KEY, jsonIgnoreUnknown.encodeToString(SetSerializer(Report.serializer()), value))
        }

    /**
     * Renaming any of these keys would leave data saved under the old key unreadable through this
     * class.
     */
    public companion object {
        // Constants used as keys for storing various data.
        public const val CONSUMER_ID_KEY: String = "consumer_id_key"
        public const val CONSUMER_PUSH_TOKEN_KEY: String = "consumer_push_token_key"
        public const val OPT_OUT_KEY: String = "opt_out"
        public const val TAGS_KEY: String = "push_tags_key"
        public const val TAG_TO_BE_SEND_KEY: String = "waiting_tags"
        public const val TAG_TO_BE_DELETED_KEY: String = "deleted_tags"
        public const val REPORTS_KEY: String = "reports_key"
        public const val PERMISSION_KEY: String = "permission_key"
        public const val PENDING_PERMISSION_KEY: String = "pending_permission_key"
        public const val ENVIRONMENT: String = "environment_key"
        /**
         * Holds the Int read and written by currentMigrationVersion.
         */
        public const val MIGRATION_VERSION: String = "migration_version"
    }

    /**
     * Writes an empty array; the getter returns an empty set in that case just as it does for a
     * missing key.
     */
    public fun clearSendingTags() {
        tagsToBeSent = setOf()
    }

    public fun clearDeletionTags() {
        tagsToBeDeleted = setOf()
    }

    public fun clearReports() {
        pendingReports = setOf()
    }

    /**
     * Removes the stored consumer config from local storage.
     */
    public fun removeConsumerConfig() {
        // This key is a literal that does not appear among the companion constants.
        preferences.delete("consumer_config_key")
    }

    /**
     * Returns 1 when nothing has been stored yet, so a fresh install reports version 1.
     */
    public var currentMigrationVersion: Int
        get() = preferences.getInt(MIGRATION_VERSION, 1)
        set(value) {
            preferences.put(MIGRATION_VERSION, value)
        }

    /**
     * Removes stored data from local storage.
     */
    public fun wipe() {
        // Clears the whole preference store, after which every getter returns its fallback.
        preferences.wipe()
    }

    /**
     * Raw access with no JSON handling, for keys that the typed properties do not cover.
     */
    public fun getString(key: String): String? {
        return preferences.getString(key)
    }

    public fun putString(key: String, value: String) {
        preferences.put(key, value)
    }
}
