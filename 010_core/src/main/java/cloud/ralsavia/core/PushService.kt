package cloud.ralsavia.core

import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.ApiRepository
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.Consumer
import cloud.ralsavia.core.data.model.ConsumerConfig
import cloud.ralsavia.core.data.model.RegisterResult
import cloud.ralsavia.core.data.model.TestDevice
import cloud.ralsavia.core.data.model.enums.PushPermission
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.storage.TagStorage
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lighthousegames.logging.logging

/**
 * Push Service.
 *
 * @param sdkConnector A reference to [SDKConnector] which will provide required classes and data for operation.
 * @param customHttpClient Custom Http client to be use for Http calls inside [PushService]
 */
open class PushService internal constructor(
    private val sdkConnector: SDKConnector,
    private var customHttpClient: HttpClient? = null
) {

    /**
     * Created lazily so the HTTP client is built on first use, not at construction.
     */
    private val apiRepository: ApiRepository by lazy {
        ApiRepository(sdkConnector, customHttpClient)
    }

    private val tagStorage: TagStorage by lazy {
        TagStorage(sdkConnector, customHttpClient)
    }


    private val localRepository: LocalRepository = LocalRepository(sdkConnector.localStorage)
    private var migrationCallback: ((from: String, to: String) -> Unit)? = null

    companion object {
        private val logging = logging(PushService::class.simpleName)
    }

    /**
     * Init Push service.
     *
     * @param pushToken A token for consumer to receive push notifications. Provide in platform specific format as string.
     */
    suspend fun init(pushToken: String): Result<String>  = withContext(Dispatchers.Default) {

        //Check if registered and return consumerId if true
        localRepository.getConsumerId()?.let {
            // The config result is ignored here, so a failed config fetch does not stop init from
            // reporting success.
            fetchConsumerConfig()
            addDefaultTags()

            // A failed backend token update is returned as a failed Result.
            return@withContext try {
                updateToken(pushToken, it)
                Result.success(it)
            } catch (e: HttpException) {
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(ConnectionException(e.message))
            }
        }

        //Migration
        val currentLibraryVersion = localRepository.getVersion()
        // Migration runs only when no consumer id is stored, because the registered path returns
        // earlier. The new version is saved before the callback runs, so the callback fires once
        // per version change.
        if (currentLibraryVersion != "3.0.3") {
            localRepository.setVersion("3.0.3")
            if (migrationCallback != null) {
                // With no stored version, the callback receives "0.0.0" as the source version.
                migrationCallback?.invoke(currentLibraryVersion ?: "0.0.0", "3.0.3")
            }
        }

        //Generate consumer
        val consumer = Consumer((platform.name), pushToken, platform.type)
        val result = register(consumer)

        if (!result.isSuccess) {
            // A failed Result always carries an exception, so the fallback only keeps the type
            // non-null.
            return@withContext Result.failure(result.exceptionOrNull() ?: RuntimeException("unknown exception"))
        }

        fetchConsumerConfig()
        addDefaultTags()
        Result.success(result.getOrNull()?.id ?: "")
    }

    /**
     * If a push token is not the same as the one currently stored, update it at the backend.
     *
     * @param newToken A new token provided by FCM / APNS to be updated at the backend.
     * @param consumerId A consumerId to be used to update push token
     */
    private suspend fun updateToken(newToken: String, consumerId: String) {
        val oldToken = localRepository.getPushToken()
        // A missing stored token always counts as changed, so the first call after registration
        // without a saved token sends an update.
        if (oldToken != null && oldToken == newToken) {
            logging.i { "Push token unchanged, no update required" }
            return
        }

        apiRepository.updatePushToken(consumerId, newToken)
        // The token is saved only after the backend call returns, so a failed update is retried on
        // the next init.
        localRepository.setPushToken(newToken)
    }

    private suspend fun addDefaultTags() {
        tagStorage.add(platform.getDefaultTags())
    }

    /**
     * Register consumer to ralsaVia backend.
     *
     * @param consumer A consumer object which contains name, push token and platform name. @see [Consumer]
     *
     * @return A registration result as [RegisterResult]
     */
    private suspend fun register(consumer: Consumer): Result<RegisterResult> {
        return try {
            val registrationResult = apiRepository.register(consumer, sdkConnector.licenseKey)
            // Token and consumer id are persisted only after the backend accepted the
            // registration. A failed attempt leaves no consumer id, so the next init registers
            // again.
            localRepository.setPushToken(consumer.token)
            localRepository.setConsumerId(registrationResult.id)
            Result.success(registrationResult)

        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            // Any non-HTTP error is wrapped as ConnectionException, keeping only its message.
            Result.failure(ConnectionException(e.message))
        }
    }

    /**
     * Send request to remove current consumer from ralsaVia backend.
     * Local storage is wiped in any case.
     */
    suspend fun unregister(): Result<Unit> {
        val consumerId = localRepository.getConsumerId() ?: return Result.failure(RuntimeException("ConsumerId was not found in local storage"))
        val result: Result<Unit> = try {
            apiRepository.deleteConsumer(consumerId)
            localRepository.wipe()
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure<Unit>(e)
        } catch (e: Exception) {
            Result.failure<Unit>(ConnectionException(e.message))
        } finally {
            // Runs on success and failure alike. After a failed delete the local consumer id is
            // gone, and later calls fail with "ConsumerId was not found".
            localRepository.wipe()
        }

        return result
    }


    /**
     * Update push token at the backend for the registered consumer.
     *
     * @param token Must be a platform specific Push token string.
     */
    suspend fun token(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        val consumerId = localRepository.getConsumerId() ?: return@withContext Result.failure(RuntimeException("ConsumerId was not found in local storage"))
        try {
            // The new token is not written to local storage here. The next init compares against
            // the previously stored token and may send it again.
            apiRepository.updatePushToken(consumerId, token)
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure<Unit>(e)
        } catch (e: Exception) {
            Result.failure<Unit>(ConnectionException(e.message))
        }
    }

    /**
     * Pair this device specifically with ralsaVia dashboard.
     *
     * @param environment Environment the device is paired for
     * @param signature Signature sent along with the pairing request
     * @param deviceName A device name which would be visible in dashboard once device was paired
     */
    suspend fun pairDevice(environment: String, signature: String, deviceName: String): Result<Unit> = withContext(Dispatchers.IO) {
        val consumerId = localRepository.getConsumerId() ?: return@withContext Result.failure(RuntimeException("ConsumerId was not found in local storage"))
        return@withContext try {
            val testDevice = TestDevice(environment, signature, deviceName)
            apiRepository.pairDevice(consumerId, testDevice)
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure<Unit>(e)
        } catch (e: Exception) {
            Result.failure<Unit>(ConnectionException(e.message))
        }
    }

    /**
     * Only one callback is kept; a later call replaces it. It must be set before init to be
     * invoked.
     */
    fun doOnMigration(callback: (from: String, to: String) -> Unit) {
        this.migrationCallback = callback
    }

    /**
     * Set predefined push permission which is provided from OS.
     *
     * IMPORTANT: When updating permissions, it does not matter if Opt-Out is enabled or not.
     *
     * @param permission Given permission from OS. @see [PushPermission]
     * @param overrideStatus By default updating permission is forced. If false, nothing is sent while no permission is stored yet.
     */
    suspend fun permission(permission: PushPermission, overrideStatus: Boolean = true): Result<Unit> = withContext(Dispatchers.IO) {
        val consumerId = localRepository.getConsumerId() ?: return@withContext Result.failure(RuntimeException("ConsumerId was not found in local storage"))
        // With overrideStatus false and no permission stored yet, this returns success without
        // contacting the backend.
        if (!overrideStatus && localRepository.getPermission() == null) {
            return@withContext Result.success(Unit)
        }

        return@withContext try {
            //Skip the request if permission did not change
            if (localRepository.getPermission() != permission) {
                apiRepository.permission(consumerId, permission)
                // The permission is stored only after the request succeeds, so a failed request is
                // retried on the next call.
                localRepository.setPermission(permission)
            }
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure<Unit>(e)
        } catch (e: Exception) {
            Result.failure<Unit>(ConnectionException(e.message))
        }
    }

   fun isOptOut(): Boolean {
       // No stored opt-out state counts as not opted out.
       return localRepository.getOptOut()?.enabled ?: false
   }

    private suspend fun fetchConsumerConfig(): Result<ConsumerConfig> = withContext(Dispatchers.IO) {
        // Without a stored consumer id this fails immediately and makes no request.
        val consumerId = localRepository.getConsumerId() ?: return@withContext Result.failure(RuntimeException("ConsumerId was not found in local storage"))
        return@withContext try {
            val consumerConfig = apiRepository.consumerConfig(consumerId)
            // The config is cached locally only when the fetch succeeds; a failure keeps any
            // previously stored config.
            localRepository.setConsumerConfig(consumerConfig)
            Result.success(consumerConfig)
        } catch (e: HttpException) {
            Result.failure<ConsumerConfig>(e)
        } catch (e: Exception) {
            Result.failure<ConsumerConfig>(ConnectionException(e.message))
        }
    }
}
