/*
 * Registers this device as a consumer with a push backend and keeps its identity in key-value
 * preferences. init generates an id and calls register only when no consumer id is stored yet;
 * register saves the id and tags the server returns. unregister and token need that stored id and
 * send it in an X-Consumer-Id header. Network failures come back as Result values: an
 * HttpException is passed through, and any other exception becomes a ConnectionException. A
 * callback set through doOnMigration can run during init's first-time path.
 */
package cloud.ralsavia.core

import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.toStoredTag
import cloud.ralsavia.core.http.getClient
import cloud.ralsavia.core.model.Consumer
import cloud.ralsavia.core.model.ConsumerId
import cloud.ralsavia.core.model.Token
import cloud.ralsavia.core.model.enums.TagState
import cloud.ralsavia.core.platform.getPlatform
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.preference.getAppId
import cloud.ralsavia.core.resources.CreateConsumer
import cloud.ralsavia.core.resources.DeleteConsumer
import cloud.ralsavia.core.resources.PathToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.put
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.core.toByteArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import korlibs.crypto.MD5
import org.lighthousegames.logging.logging
import java.util.UUID

class PushService(private val kmmPreference: KMMPreference, private val licenseKey: String, private val showDebugInfo: Boolean = false, private val sdkVersion: String = "empty") {

    /**
     * Set only by the secondary constructor; the lazy httpClient picks it up because the client is
     * built on first use, after construction finishes.
     */
    private var customHttpClient: HttpClient? = null

    constructor(kmmPreference: KMMPreference, licenseKey: String, customHttpClient: HttpClient) : this(kmmPreference, licenseKey) {
        this.customHttpClient = customHttpClient
    }

    private var migrationCallback: ((oldVersion: String, newVersion: String) -> Unit)? = null

    /**
     * Without a custom client, the client is built from sdkVersion and showDebugInfo; the
     * secondary constructor leaves both at their defaults.
     */
    private val httpClient by lazy {
        customHttpClient ?: getClient(sdkVersion, showDebugInfo)
    }

    /**
     * A stored consumer id short-circuits to true, so no version check, migration callback or
     * network call happens. Only the first run, or a run after unregister, registers. The result
     * is whether that registration succeeded.
     */
    suspend fun init(pushToken: String): Boolean = withContext(Dispatchers.Default) {
        return@withContext getConsumerId()?.let {
            true
        } ?: run {
            // With no stored version, "0.0.0" is used, so the first install also triggers the
            // callback if LIBRARY_VERSION differs from it.
            val currentVersion = kmmPreference.getString(VERSION_KEY) ?: "0.0.0"
            if (currentVersion != LIBRARY_VERSION) {
                kmmPreference.put(VERSION_KEY, LIBRARY_VERSION)
                // The callback only fires if doOnMigration was called before init. The new version
                // is saved before the callback runs.
                migrationCallback?.invoke(currentVersion, LIBRARY_VERSION)
            }
            // Identifier is the MD5 of the app id plus a random UUID
            val consumerId = MD5.digest((kmmPreference.getContext().getAppId() + " ${UUID.randomUUID()}").toByteArray()).toString()
            val consumer = Consumer(consumerId, getPlatform().name, pushToken, getPlatform().type, getPlatform().defaultTags)
            register(consumer).isSuccess
        }
    }

    private suspend fun register(consumer: Consumer): Result<ConsumerId> {
        return try {
            val consumerResource = CreateConsumer(licenseKey)
            val executedResponse = httpClient.put(consumerResource) {
                contentType(ContentType.Application.Json)
                setBody(consumer)
            }
            // Any failure while decoding the body is caught by the generic handler and reported as
            // a ConnectionException.
            val body = executedResponse.body<String>()
            val registeredConsumer = Json.decodeFromString(ConsumerId.serializer(), body)
            // The id is saved only after a successful decode, so a failed registration leaves no
            // consumer id and the next init tries again.
            saveConsumer(registeredConsumer)
            Result.success(registeredConsumer)
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    suspend fun unregister(): Result<Unit> {
        return when (val consumerId = getConsumerId()) {
            null    -> Result.failure(RuntimeException("consumer id not found"))
            else    -> {
                return try {
                    val deleteConsumer = DeleteConsumer()
                    httpClient.put(deleteConsumer) {
                        contentType(ContentType.Application.Json)
                        header("X-Consumer-Id", consumerId)
                    }
                    // Local state is cleared only when the request does not throw; on failure the
                    // id and tags stay and unregister can be retried.
                    deleteConsumerId()
                    wipeTags()
                    Result.success(Unit)
                } catch (e: HttpException) {
                    return Result.failure(e)
                } catch (e: Exception) {
                    return Result.failure(ConnectionException(e.message))
                }
            }
        }
    }

    /**
     * Only sends the new push token to the server; nothing is saved locally.
     */
    suspend fun token(token: String): Result<Unit> {
        return when (val consumerId = getConsumerId()) {
            null    -> Result.failure(RuntimeException("consumer id not found"))
            else    -> {
                return try {
                    val tokenResource = PathToken()
                    httpClient.patch(tokenResource) {
                        contentType(ContentType.Application.Json)
                        header("X-Consumer-Id", consumerId)
                        setBody(Token(token))
                    }
                    Result.success(Unit)
                } catch (e: HttpException) {
                    return Result.failure(e)
                } catch (e: Exception) {
                    return Result.failure(ConnectionException(e.message))
                }
            }
        }
    }

    private fun getConsumerId() = kmmPreference.getString(CONSUMER_ID_KEY)

    private fun saveConsumer(consumer: ConsumerId) {
        kmmPreference.put(CONSUMER_ID_KEY, consumer.id)
        // Every tag returned at registration is stored as already synced (STORED), replacing any
        // tag list held before.
        kmmPreference.put(PUSH_TAGS_KEY, Json.encodeToString(consumer.tags.map { it.toStoredTag().copy(state = TagState.STORED) }))
    }

    private fun deleteConsumerId() {
        kmmPreference.delete(CONSUMER_ID_KEY)
    }

    private fun wipeTags() {
        // An empty JSON array rather than a deleted key, so the stored tags still decode as an
        // empty list.
        kmmPreference.put(PUSH_TAGS_KEY, "[]")
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    fun doOnMigration(callback: (oldVersion: String, newVersion: String) -> Unit) {
        this.migrationCallback = callback
    }

    companion object {
        internal const val CONSUMER_ID_KEY = "consumer_id_key"
        internal const val PUSH_TAGS_KEY = "push_tags_key"
        internal const val VERSION_KEY = "version_key"

        private val logging = logging(PushService::class.simpleName)
    }
}
