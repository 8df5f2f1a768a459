package cloud.ralsavia.core

import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.toStoredTag
import cloud.ralsavia.core.http.Repository
import cloud.ralsavia.core.http.Result
import cloud.ralsavia.core.http.jsonIgnoreUnknown
import cloud.ralsavia.core.model.Consumer
import cloud.ralsavia.core.model.ConsumerConfigResponse
import cloud.ralsavia.core.model.ConsumerId
import cloud.ralsavia.core.model.OptOut
import cloud.ralsavia.core.model.TestDevice
import cloud.ralsavia.core.model.enums.OptOutState
import cloud.ralsavia.core.model.enums.Permission
import cloud.ralsavia.core.model.enums.TagState
import cloud.ralsavia.core.platform.platform
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.preference.getAppId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import korlibs.crypto.MD5
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import org.lighthousegames.logging.logging
import java.util.UUID

/**
 * The main entry point for advanced API calls.
 *
 * This service handles the underlying technical operations such as registration, tokens, and opt-out.
 *
 * @property kmmPreference The preference manager for storing SDK state.
 * @param licenseKey The authentication key for your Push Cloud account.
 * @param showDebugInfo Whether to output technical logs to the console.
 * @param sdkVersion The version of the SDK.
 * @param endpoint Optional custom API endpoint.
 */
class PushService(
    private val kmmPreference: KMMPreference,
    private val licenseKey: String,
    private val showDebugInfo: Boolean = false,
    private val sdkVersion: String = "empty",
    private val endpoint: String? = null
) {

    private val repository = Repository(kmmPreference, showDebugInfo, sdkVersion, endpoint)

    private var migrationCallback: ((String, String) -> Unit)? = null
    private var customHttpClient: HttpClient? = null


    /**
     * Alternative constructor accepting a custom Ktor [HttpClient].
     */
    constructor(
        kmmPreference: KMMPreference,
        licenseKey: String,
        customHttpClient: HttpClient
    ) : this(
        kmmPreference,
        licenseKey
    ) {
        // The secondary constructor uses the default debug, version and endpoint values. The
        // repository is built with those defaults before the custom client is handed to it.
        this.customHttpClient = customHttpClient
        repository.setCustomHttpClient(customHttpClient)
    }

    /**
     * Initializes the push service with the given token.
     * Performs necessary registration or token updates.
     */
    suspend fun init(pushToken: String): Result<String> = withContext(Dispatchers.Default) {
        // Check if there's a stored consumer ID
        val currentConsumerId = kmmPreference.getString(CONSUMER_ID_KEY)
        val newConsumerId: String

        // For an existing consumer, failures in config loading or the tag update don't change the
        // result. The stored ID is still returned unless the token update fails.
        if (currentConsumerId != null) {
            // Load config
            consumerConfig()
            // Update default tags
            updateDefaultTags()

            // There's stored consumer ID, verify the token matches or submit the new one
            return@withContext try {
                submitPushTokenIfChanged(pushToken, currentConsumerId)
                Result.success(currentConsumerId)
            } catch (e: HttpException) {
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(ConnectionException(e.message))
            }
        }

        // first time on current version - upgrade
        val storedVersion = kmmPreference.getString(VERSION_KEY) ?: "0.0.0"
        // Migration runs only when no consumer ID is stored, so it fires at most once before a
        // first registration. An unset version is read as "0.0.0", so a fresh install also calls
        // the callback with "0.0.0" as the old version.
        if (storedVersion != "2.0.1") {
            kmmPreference.put(VERSION_KEY, "2.0.1")
            migrationCallback?.invoke(storedVersion, "2.0.1")
        }

        // generate and register new consumer
        val identifier = MD5.digest("${getAppId(kmmPreference.context)} ${UUID.randomUUID()}".toByteArray()).toString()
        val consumer = Consumer(
            identifier,
            platform.name,
            pushToken,
            platform.type,
            tags = emptyList()
        )
        val registration = register(consumer)
        if (registration.isSuccess) {
            // Load config
            consumerConfig()
            // Update default tags
            updateDefaultTags()
            // If the response carries no ID, an empty string is returned as a success.
            newConsumerId = registration.getOrNull()?.id ?: ""
            return@withContext Result.success(newConsumerId)
        }
        // Registration failures come back as the HttpException or ConnectionException from
        // register. The generic exception is only a fallback for an empty failure.
        return@withContext Result.failure(registration.exceptionOrNull() ?: RuntimeException("unknown exception"))
    }

    /**
     * With no stored token the token is always sent. It is stored only after repository.token
     * returns, so an error leaves the old value, init returns it as a failure and the next init
     * tries again.
     */
    private suspend fun submitPushTokenIfChanged(token: String, consumerId: String) {
        val oldPushToken = kmmPreference.getString(CONSUMER_PUSH_TOKEN)
        if (oldPushToken != null) {
            if (oldPushToken != token) {
                repository.token(consumerId, token)
                kmmPreference.put(CONSUMER_PUSH_TOKEN, token)
            } else {
                logging.i { "Token unchanged, so nothing to send" }
            }
        } else {
            repository.token(consumerId, token)
            kmmPreference.put(CONSUMER_PUSH_TOKEN, token)
        }
    }

    private suspend fun updateDefaultTags() {
        // A new TagStorage is built on every call with the same settings as this service.
        TagStorage(kmmPreference, licenseKey, showDebugInfo, sdkVersion, endpoint).tag(platform.defaultTags)
    }

    /**
     * The consumer is saved locally only after the response body parses. Any failure leaves no
     * consumer ID, so the next init registers again.
     */
    private suspend fun register(consumer: Consumer): Result<ConsumerId> {
        return try {
            val response = repository.register(consumer, licenseKey)
            val id = response.body<ConsumerId>()
            saveConsumer(id, consumer.token)
            Result.success(id)
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    /**
     * Unregisters the consumer and removes local data.
     */
    suspend fun unregister(): Result<Unit> {
        // Local data is cleared only after the server delete succeeds, so a failed call keeps the
        // consumer ID for a retry. The stored push token, opt-out and permission keys are not
        // touched here.
        val consumer = getConsumerId() ?: return Result.failure(RuntimeException(CONSUMER_NOT_FOUND))

        return try {
            repository.deleteConsumer(consumer)
            deleteConsumerId()
            wipeTags()
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    suspend fun token(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        val consumer = getConsumerId() ?: return@withContext Result.failure(RuntimeException(CONSUMER_NOT_FOUND))

        return@withContext try {
            repository.token(consumer, token)
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    /**
     * Register the test device.
     */
    suspend fun pairDevice(environment: String, signature: String, deviceName: String): Result<Unit> = withContext(Dispatchers.IO) {
        val consumerId = getConsumerId() ?: return@withContext Result.failure(RuntimeException(CONSUMER_NOT_FOUND))

        return@withContext try {
            val testDevice = TestDevice(environment, signature, deviceName)
            repository.pairDevice(consumerId, testDevice)
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    private fun getConsumerId() = kmmPreference.getString(CONSUMER_ID_KEY)


    private fun saveConsumer(consumerId: ConsumerId, token: String) {
        kmmPreference.put(CONSUMER_ID_KEY, consumerId.id)
        kmmPreference.put(CONSUMER_PUSH_TOKEN, token)
        // Tags returned at registration are saved as STORED, marking them as already known to the
        // server.
        kmmPreference.put(PUSH_TAGS_KEY, jsonIgnoreUnknown.encodeToString(consumerId.tags.map { it.toStoredTag().copy(state = TagState.STORED) }))
    }

    private fun deleteConsumerId() {
        kmmPreference.delete(CONSUMER_ID_KEY);
    }

    private fun wipeTags() {
        // Tags are reset to an empty JSON array rather than deleted, so readers still find valid
        // JSON.
        kmmPreference.put(PUSH_TAGS_KEY, "[]")
    }

    /**
     * Registers a callback to be invoked when an SDK migration is detected.
     */
    fun doOnMigration(callback: (String, String) -> Unit) {
        migrationCallback = callback
    }

    /**
     * Changes consumer's opt-out state.
     *
     * @param optOut true if push notifications should be disabled, false otherwise
     */
    suspend fun optOut(optOut: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        val currentConsumerId = getConsumerId()
        // The state starts as pending and becomes SUBMITTED only after the server call returns.
        // The finally block then writes whichever state was reached, so a failed call leaves a
        // pending record for synchronizeOptOut to resend.
        var state = OptOutState.PENDING_SUBMITTED
        // With no consumer yet, the choice is still kept as pending, so it can be sent once a
        // consumer exists. The caller gets a failure all the same.
        if (currentConsumerId == null) {
            // Store the state as pending submission
            updateOptOutStatus(OptOut(optOut, state))
            return@withContext Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
        }

        try {
            if (optOut) {
                repository.optOut(currentConsumerId)
            } else {
                // Store as pending before submitting
                updateOptOutStatus(OptOut(optOut, state))
                repository.optIn(currentConsumerId)
            }
            state = OptOutState.SUBMITTED
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        } finally {
            // This runs on success and on failure, so the stored enabled flag always matches the
            // latest request, whatever the server did.
            updateOptOutStatus(OptOut(optOut, state))
        }
    }

    /**
     * Checks if the consumer has opted out of notifications.
     */
    suspend fun isOptOut(): Boolean = withContext(Dispatchers.IO) {
        // Get from preferences
        val json = kmmPreference.getString(OPT_OUT_KEY)
        if (json != null) {
            val status = jsonIgnoreUnknown.decodeFromString<OptOut>(json)
            // The enabled flag is returned whether or not it has reached the server.
            return@withContext status.enabled
        }

        // Default to false if not set
        return@withContext OPT_OUT_DEFAULT
    }

    /**
     * Tries to submit opt-out status to Push Cloud.
     */
    suspend fun synchronizeOptOut() {
        val currentConsumerId = getConsumerId() ?: return

        val json = kmmPreference.getString(OPT_OUT_KEY)
        if (json != null) {
            val status = jsonIgnoreUnknown.decodeFromString<OptOut>(json)
            if (status != null) {
                var result = OptOutState.PENDING_SUBMITTED
                if (showDebugInfo) {
                    logging.i { "Sync: $status" }
                }
                try {
                    // Only pending states are sent. An entry already marked SUBMITTED is left
                    // alone, so calling this repeatedly causes no duplicate requests.
                    if (status.state == OptOutState.PENDING_SUBMITTED && status.enabled) {
                        repository.optOut(currentConsumerId)
                        result = OptOutState.SUBMITTED
                        updateOptOutStatus(OptOut(status.enabled, result))
                    } else if (status.state == OptOutState.PENDING_SUBMITTED && !status.enabled) {
                        repository.optIn(currentConsumerId)
                        result = OptOutState.SUBMITTED
                        updateOptOutStatus(OptOut(status.enabled, result))
                    }
                } catch (e: Exception) {
                    logging.e { "Failed to submit Opt-Out state" }
                    updateOptOutStatus(OptOut(status.enabled, result))
                }
            }
        }
    }

    /**
     * Notify the server about permission state change.
     *
     * @param granted True if permission is given, false otherwise
     */
    suspend fun permission(granted: Boolean): Result<Unit> {
        return permission(granted, true)
    }

    /**
     * Notify the server about permission state change.
     * If no permission state was stored before and [overrideStatus] is false, nothing is sent.
     *
     * @param granted True if permission is given, false otherwise
     * @param overrideStatus If true, send even when no permission state was stored before
     */
    suspend fun permission(granted: Boolean, overrideStatus: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        val currentConsumerId = getConsumerId() ?: return@withContext Result.failure(RuntimeException(CONSUMER_NOT_FOUND))

        // Any stored value other than "GRANTED" or "DENIED" counts as never stored.
        val previousStatus = kmmPreference.getString(PERMISSION_KEY)?.let {
            when (it) {
                "GRANTED" -> true
                "DENIED" -> false
                else -> null
            }
        }
        val status = if (granted) Permission.GRANTED else Permission.DENIED
        // Without overrideStatus, nothing is sent until some permission state has been stored
        // once. The single-argument overload always passes true.
        if (overrideStatus || previousStatus != null) {
            try {
                // The request is skipped when the state is unchanged. The new state is stored only
                // after the server accepts it, so a failed call is retried on the next change.
                if (previousStatus != granted) {
                    repository.permission(currentConsumerId, status)
                    kmmPreference.put(PERMISSION_KEY, status.toString())
                }
                Result.success(Unit)
            } catch (e: HttpException) {
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(ConnectionException(e.message))
            }
        } else {
            Result.success(Unit)
        }
    }

    /**
     * Fetches the consumer configuration from the server and stores it locally.
     */
    suspend fun consumerConfig(): Result<ConsumerConfigResponse> = withContext(Dispatchers.IO) {

        val consumerId =
            getConsumerId() ?: return@withContext Result.failure(RuntimeException(CONSUMER_NOT_FOUND))

        return@withContext try {
            val response = repository.consumerConfig(consumerId)
            val config = response.body<ConsumerConfigResponse>()

            // The config is stored only after a successful parse, so a failed fetch keeps the
            // previous copy.
            kmmPreference.put(CONSUMER_CONFIG_KEY, jsonIgnoreUnknown.encodeToString(config))
            Result.success(config)
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    /**
     * Retrieves the current consumer configuration from local storage.
     */
    suspend fun getConsumerConfig(): ConsumerConfigResponse? = withContext(Dispatchers.IO) {
        val json = kmmPreference.getString(CONSUMER_CONFIG_KEY)
        // Returns null until consumerConfig has succeeded at least once.
        return@withContext if (json != null) jsonIgnoreUnknown.decodeFromString<ConsumerConfigResponse>(json) else null
    }

    private fun updateOptOutStatus(status: OptOut) {
        kmmPreference.put(OPT_OUT_KEY, jsonIgnoreUnknown.encodeToString(status))
    }

    companion object {
        private val logging = logging(PushService::class.simpleName)

        // Storage keys
        internal const val CONSUMER_ID_KEY = "consumer_id_key"
        internal const val OPT_OUT_KEY = "opt_out"
        internal const val PUSH_TAGS_KEY = "push_tags_key"
        internal const val REPORTS_KEY = "reports_key"
        internal const val VERSION_KEY = "version_key"
        internal const val PERMISSION_KEY = "permission_key"
        internal const val CONSUMER_PUSH_TOKEN = "consumer_push_token_key"

        internal const val OPT_OUT_DEFAULT = false

        private const val CONSUMER_NOT_FOUND = "consumer id not found"

        internal const val CONSUMER_CONFIG_KEY = "consumer_config_key"
    }
}
