package cloud.ralsavia.core

import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.toStoredTag
import cloud.ralsavia.core.http.Result as ResultSDK
import cloud.ralsavia.core.http.getClient
import cloud.ralsavia.core.model.Consumer
import cloud.ralsavia.core.model.ConsumerId
import cloud.ralsavia.core.model.StoredTag
import cloud.ralsavia.core.model.TestDevice
import cloud.ralsavia.core.model.Token
import cloud.ralsavia.core.model.enums.TagState
import cloud.ralsavia.core.platform.getPlatform
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.preference.getAppId
import cloud.ralsavia.core.resources.CreateConsumer
import cloud.ralsavia.core.resources.DeleteConsumer
import cloud.ralsavia.core.resources.Pairing
import cloud.ralsavia.core.resources.PathToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.post
import io.ktor.client.plugins.resources.put
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import korlibs.crypto.MD5
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.lighthousegames.logging.KmLog
import org.lighthousegames.logging.logging
import java.util.UUID

/**
 * The main service class for EZ Push SDK that handles all push notification operations.
 *
 * This service manages:
 * - Device registration with EZ Push platform
 * - Token management and updates
 * - Device pairing for test/debugging purposes
 * - Default tag updates
 * - Migration triggers when updating from older SDK versions
 *
 * ## Basic Usage:
 * ```kotlin
 * val pushService = PushService(
 *     kmmPreference = preference,
 *     licenseKey = "your-license-key",
 *     showDebugInfo = true // Enable for debugging
 * )
 *
 * // Initialize with push token from Firebase/APNs
 * val result = pushService.init(pushToken)
 * if (result.isSuccess) {
 *     val consumerId = result.getOrNull()
 *     // Device successfully registered
 * }
 * ```
 *
 * ## Migration Handling:
 * The service detects SDK version changes and triggers the migration callback:
 * ```kotlin
 * pushService.doOnMigration { oldVersion, newVersion ->
 *     // migrate stored data if needed
 * }
 * ```
 *
 * ## Threading:
 * - [init] runs on Dispatchers.Default
 * - [token] and [pairDevice] run on Dispatchers.IO
 * - [unregister] runs on the calling coroutine's dispatcher
 *
 * @property kmmPreference KMM preference instance for local data storage
 * @property licenseKey EZ Push license key from your dashboard
 * @property showDebugInfo Whether to enable debug logging and verbose HTTP logs
 * @property sdkVersion SDK version string
 * @property endpoint Optional custom endpoint URL
 */
class PushService(
    private val kmmPreference: KMMPreference,
    private val licenseKey: String,
    private val showDebugInfo: Boolean = false,
    private val sdkVersion: String = "empty",
    private val endpoint: String? = null
) {
    companion object {
        /** Preference key for storing consumer ID */
        internal const val CONSUMER_ID_KEY = "consumer_id_key"

        /** Preference key for storing push tags */
        internal const val PUSH_TAGS_KEY = "push_tags_key"

        /** Preference key for storing reports */
        internal const val REPORTS_KEY = "reports_key"

        /** Preference key for tracking library version changes */
        internal const val VERSION_KEY = "version_key"

        /**
         * Message of the failure returned by unregister, token and pairDevice when no consumer ID
         * is stored.
         */
        private const val CONSUMER_NOT_FOUND = "consumer id not found"
        private val logging: KmLog = logging(PushService::class.simpleName ?: "")
    }

    private var customHttpClient: HttpClient? = null

    /** Callback invoked on SDK version migration */
    private var migrationCallback: ((from: String, to: String) -> Unit)? = null

    // Uses the custom client when one was supplied, otherwise builds the default one
    private val httpClient: HttpClient by lazy {
        // Evaluated once on first use, so a custom client must be set before any request; the
        // secondary constructor sets it right after construction, before any method can touch this
        // property.
        customHttpClient ?: getClient(sdkVersion, showDebugInfo, endpoint)
    }

    /**
     * Creates a PushService with a custom HTTP client.
     *
     * Use this constructor when you need to provide a custom HTTP client,
     * for example for certificate pinning or custom network configurations.
     *
     * @param kmmPreference KMM preference instance
     * @param licenseKey EZ Push license key
     * @param customHttpClient Custom HTTP client instance
     */
    constructor(kmmPreference: KMMPreference, licenseKey: String, customHttpClient: HttpClient) : this(kmmPreference, licenseKey) {
        // The secondary constructor leaves showDebugInfo, sdkVersion and endpoint at their
        // defaults; those only affect the default client, which is not built when a custom one is
        // given.
        this.customHttpClient = customHttpClient
    }

    /**
     * Initializes the EZ Push service and registers the device.
     *
     * This method should be called once during app startup after obtaining the push token
     * from your platform's push service (FCM for Android, APNs for iOS).
     *
     * ### What happens during initialization:
     * 1. Checks for existing installation; if found, only default tags are updated
     * 2. Detects SDK version changes and triggers migration callbacks
     * 3. Generates unique device identifier (MD5 hash of app ID + UUID)
     * 4. Collects platform-specific device information and default tags
     * 5. Registers device with EZ Push platform
     * 6. Stores consumer ID locally for future API calls
     *
     * ### Idempotent Operation:
     * This method checks if the device is already registered and only updates tags if so.
     * Safe to call multiple times.
     *
     * @param pushToken FCM token for Android or APNs token for iOS
     * @return Result with consumer ID on success, exception on failure
     */
    suspend fun init(pushToken: String): ResultSDK<String> = withContext(Dispatchers.Default) {
        // A stored consumer ID is treated as proof of registration: the push token passed in is
        // ignored on this path, so a changed token must be sent through token instead.
        if (kmmPreference.getString(CONSUMER_ID_KEY) != null) {
            updateDefaultTags()
            ResultSDK.success(kmmPreference.getString(CONSUMER_ID_KEY).orEmpty())
        } else {
            val currentLibraryVersion = kmmPreference.getString(VERSION_KEY) ?: "0.0.0"
            // Any stored version other than "1.6.1", including the "0.0.0" used when nothing is
            // stored, counts as a migration; the new version is saved before the callback runs, so
            // the callback fires at most once per version change even if registration then fails.
            if (currentLibraryVersion != "1.6.1") {
                kmmPreference.put(VERSION_KEY, "1.6.1")
                // The callback runs inline on Dispatchers.Default inside init, so slow work here
                // delays registration.
                migrationCallback?.invoke(currentLibraryVersion, "1.6.1")
            }
            // The identifier mixes the app ID with a fresh random UUID, so it differs on every
            // registration even for the same app; it is only produced when no consumer ID is
            // stored, so it is not reused across reinstalls or after unregister.
            val identifier = MD5.digest("${getAppId(kmmPreference.context)} ${UUID.randomUUID()}".encodeToByteArray()).toString()
            val platformInfo = getPlatform()
            val consumer = Consumer(identifier, platformInfo.name, pushToken, platformInfo.type, platformInfo.defaultTags)

            // register saves the consumer ID and tags itself on success, so the next init takes
            // the already-registered branch.
            val registered = register(consumer)
            if (registered.isSuccess()) {
                // A successful result with no ID falls back to an empty string rather than
                // failing.
                val id = registered.getOrNull()?.id.orEmpty()
                ResultSDK.success(id)
            } else {
                // Failure results are expected to carry an exception; the RuntimeException only
                // covers one that does not.
                ResultSDK.failure(registered.exceptionOrNull() ?: RuntimeException("unknown exception"))
            }
        }
    }

    private suspend fun updateDefaultTags() {
        // A new TagStorage is built per call with the same settings, so tag updates share
        // preference storage with this service rather than any in-memory state.
        val tagStorage = TagStorage(kmmPreference, licenseKey, showDebugInfo, sdkVersion, endpoint)
        tagStorage.tag(getPlatform().defaultTags)
    }

    private suspend fun register(consumer: Consumer): ResultSDK<ConsumerId> {
        return try {
            val hc = httpClient
            val response = hc.put(CreateConsumer(licenseKey)) {
                contentType(ContentType.Application.Json)
                setBody(consumer)
            }
            // The body is read as a String and decoded here with the default Json instance rather
            // than through the client's content negotiation.
            val consumerId = Json.decodeFromString<ConsumerId>(response.body())
            // Saving happens only after decoding succeeds, so a malformed response leaves nothing
            // stored and init can retry registration.
            saveConsumer(consumerId)

            ResultSDK.success(consumerId)
        } catch (client: HttpException) {
            ResultSDK.failure(client)
        } catch (ex: Exception) {
            ResultSDK.failure(ConnectionException(ex.message))
        }
    }

    /**
     * Unregisters the device from EZ Push platform.
     *
     * This method:
     * 1. Sends unregistration request to EZ Push API
     * 2. Removes consumer ID from local storage
     * 3. Clears all locally stored tags
     *
     * To register again, call [init] with a push token.
     *
     * @return Result containing Unit on success, exception on failure
     */
    suspend fun unregister(): ResultSDK<Unit> {
        // Without a stored consumer ID no request is sent; the server needs this ID in the
        // X-Consumer-Id header.
        val consumerId = getConsumerId() ?: return ResultSDK.failure(RuntimeException(CONSUMER_NOT_FOUND))
        return try {
            val hc = httpClient
            hc.delete(DeleteConsumer()) {
                contentType(ContentType.Application.Json)
                header("X-Consumer-Id", consumerId)
            }
            // Local state is cleared only after the delete request returns without throwing, so a
            // failed request keeps the device registered locally and the call can be repeated.
            deleteConsumerId()
            // Tags are reset to an empty JSON list instead of removing the key, so readers of
            // PUSH_TAGS_KEY still find a valid list.
            wipeTags()
            ResultSDK.success(Unit)
        } catch (client: HttpException) {
            ResultSDK.failure(client)
        } catch (ex: Exception) {
            ResultSDK.failure(ConnectionException(ex.message))
        }
    }

    /**
     * Updates the push token for the current device.
     *
     * Call this method when your push service issues a new token,
     * for example after a token refresh, an app reinstall or cleared app data.
     *
     * @param token New push notification token from FCM (Android) or APNs (iOS)
     * @return Result containing Unit on success, exception on failure
     */
    suspend fun token(token: String): ResultSDK<Unit> = withContext(Dispatchers.IO) {
        // return@withContext is needed because a plain return would not leave the withContext
        // lambda with a value.
        val consumerId = getConsumerId() ?: return@withContext ResultSDK.failure(RuntimeException(CONSUMER_NOT_FOUND))
        return@withContext try {
            val hc = httpClient
            hc.patch(PathToken()) {
                contentType(ContentType.Application.Json)
                header("X-Consumer-Id", consumerId)
                setBody(Token(token))
            }
            ResultSDK.success(Unit)
        } catch (client: HttpException) {
            ResultSDK.failure(client)
        } catch (ex: Exception) {
            ResultSDK.failure(ConnectionException(ex.message))
        }
    }

    /**
     * Pairs this device with the EZ Push dashboard for testing purposes.
     *
     * After pairing, you can send test notifications directly to this device.
     *
     * @param environment Target environment for the pairing
     * @param signature Unique identifier from dashboard
     * @param deviceName Human-readable name for this test device
     * @return Result containing Unit on success, exception on failure
     */
    suspend fun pairDevice(environment: String, signature: String, deviceName: String): ResultSDK<Unit> = withContext(Dispatchers.IO) {
        val consumerId = getConsumerId() ?: return@withContext ResultSDK.failure(RuntimeException(CONSUMER_NOT_FOUND))
        return@withContext try {
            val hc = httpClient
            hc.post(Pairing()) {
                contentType(ContentType.Application.Json)
                header("X-Consumer-Id", consumerId)
                setBody(TestDevice(environment, signature, deviceName))
            }
            ResultSDK.success(Unit)
        } catch (client: HttpException) {
            ResultSDK.failure(client)
        } catch (ex: Exception) {
            ResultSDK.failure(ConnectionException(ex.message))
        }
    }

    /**
     * Registers a callback to handle SDK version migrations.
     *
     * The callback is invoked when the SDK detects a version different from the stored one,
     * allowing you to perform any necessary data migration or cleanup.
     *
     * ## Call Timing:
     * - Called synchronously during [init] execution
     * - Callback should NOT perform long-running operations
     * - For async work, dispatch to appropriate thread within callback
     *
     * @param callback Function receiving (oldVersion, newVersion) parameters
     */
    fun doOnMigration(callback: (String, String) -> Unit) {
        this.migrationCallback = callback
    }

    private fun getConsumerId(): String? = kmmPreference.getString(CONSUMER_ID_KEY)

    private fun saveConsumer(consumer: ConsumerId) {
        kmmPreference.put(CONSUMER_ID_KEY, consumer.id)
        // Tags returned by the server are marked STORED, so they are treated as already in sync
        // with the server.
        val tags = consumer.tags.map { it.toStoredTag().copy(state = TagState.STORED) }
        kmmPreference.put(PUSH_TAGS_KEY, Json.encodeToString(ListSerializer(StoredTag.serializer()), tags))
    }

    private fun deleteConsumerId() {
        kmmPreference.delete(CONSUMER_ID_KEY)
    }

    private fun wipeTags() {
        kmmPreference.put(PUSH_TAGS_KEY, "[]")
    }
}
