/*
 * PushService drives a device's push registration. Its init runs storage migrations first. With no
 * stored consumerId it registers a new consumer, fetches the environment, adds the default tags
 * and syncs the storages. With a stored id it renews the default tags, sends the push token only
 * if it changed, then syncs. The LocalRepository holds the shared state: consumerId, push token,
 * environment and opt-out. unregister, token and pairDevice fail with CONSUMER_NOT_FOUND until
 * init has stored a consumerId, and their catch blocks pass HttpException through while wrapping
 * any other exception in ConnectionException.
 */
package cloud.ralsavia.core

import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.ApiRepository
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.Consumer
import cloud.ralsavia.core.data.model.Environment
import cloud.ralsavia.core.data.model.RegisterResult
import cloud.ralsavia.core.data.model.TestDevice
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.migration.StorageMigrations
import cloud.ralsavia.core.storage.OptOutStorage
import cloud.ralsavia.core.storage.PermissionStorage
import cloud.ralsavia.core.storage.ReportStorage
import cloud.ralsavia.core.storage.TagStorage
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext

/**
 * The optional customHttpClient is handed to the ApiRepository and to each storage, so all of
 * their requests can share one client.
 */
class PushService(private val sdkConnector: SDKConnector, private var customHttpClient: HttpClient? = null) {
    /**
     * These lazy members are built on first use, so a call that fails early for lack of a
     * consumerId creates none of them.
     */
    private val apiRepository: ApiRepository by lazy { ApiRepository(sdkConnector, customHttpClient) }
    private val tagStorage: TagStorage by lazy { TagStorage(sdkConnector, customHttpClient) }
    private val reportStorage: ReportStorage by lazy { ReportStorage(sdkConnector, customHttpClient) }
    private val optOutStorage: OptOutStorage by lazy { OptOutStorage(sdkConnector, customHttpClient) }
    private val permissionStorage: PermissionStorage by lazy {
        PermissionStorage(
            sdkConnector,
            customHttpClient
        )
    }

    /**
     * Unlike the lazy members, this is created with the service, because nearly every method reads
     * consumerId from it first.
     */
    private val localRepository = LocalRepository(sdkConnector.localStorage)

    private val logging = EZLog("PushService", sdkConnector.logLevel)

    /**
     * Runs storage migrations before reading consumerId, so the read sees migrated storage.
     * A failed token update is returned as a failed Result, and the storages are not synced then.
     */
    suspend fun init(pushToken: String) = withContext(Dispatchers.Default) {
        val migration = StorageMigrations(sdkConnector)
        migration.migrate()

        // A null consumerId means this device has never registered, or unregister has wiped local
        // data since.
        val consumerId = localRepository.consumerId
        if (consumerId == null) {
            val consumerEntity = Consumer(pushToken, getPlatform().type)
            val registration = register(consumerEntity)
            if (!registration.isSuccess) {
                // Failure always carries an exception, so this fallback only guards the nullable
                // type.
                val exception = registration.exceptionOrNull() ?: RuntimeException("unknown exception")
                return@withContext Result.failure(exception)
            }
            // The returned Result is ignored, so an environment error does not fail init.
            fetchEnvironment()
            // add default tags after we have a consumerId to persist the tags
            addDefaultTags()
            // update local storages (opt-out status, tags, reports and permission status)
            syncStorages()

            // register stored this id before returning success, so the empty-string fallback only
            // applies if the result has no id.
            return@withContext Result.success(registration.getOrNull()?.id ?: "")
        } else {
            // init is called always we need to renew this tags
            addDefaultTags()
            // the consumerId exists, we need to check if the token has changed
            try {
                // updateToken throws instead of returning a Result, so its errors are mapped here,
                // and a failure skips syncStorages.
                updateToken(pushToken, consumerId)
            } catch (ex: HttpException) {
                return@withContext Result.failure(ex)
            } catch (ex: Exception) {
                return@withContext Result.failure(ConnectionException(ex.message))
            }
            // update local storages (opt-out status, tags, reports and permission status)
            syncStorages()
        }

        // On the existing-consumer path the stored id is returned unchanged.
        return@withContext Result.success(consumerId)
    }

    suspend fun unregister(): Result<Unit> {
        val consumerId = localRepository.consumerId

        if (consumerId == null) {
            return Result.failure(RuntimeException(Error.CONSUMER_NOT_FOUND))
        }

        // The finally block wipes local data whether or not the server delete succeeded. After
        // that, consumerId is null and the other calls fail until init registers again.
        val deleteConsumerResult = try {
            apiRepository.deleteConsumer(consumerId)
            Result.success(Unit)
        } catch (ex: HttpException) {
            Result.failure(ex)
        } catch (ex: Exception) {
            Result.failure(ConnectionException(ex.message))
        } finally {
            // clean all locally persisted data
            localRepository.wipe()
        }

        return deleteConsumerResult
    }

    /**
     * This sends the token but does not save it locally, so the next init still compares against
     * the previously stored token and may send it again.
     */
    suspend fun token(token: String) = withContext(IO) {
        val consumerId = localRepository.consumerId

        if (consumerId == null) {
            return@withContext Result.failure(RuntimeException(Error.CONSUMER_NOT_FOUND))
        }

        try {
            apiRepository.updatePushToken(consumerId, token)
            Result.success(Unit)
        } catch (ex: HttpException) {
            Result.failure(ex)
        } catch (ex: Exception) {
            Result.failure(ConnectionException(ex.message))
        }
    }

    suspend fun pairDevice(
        environment: String,
        signature: String,
        deviceName: String,
        identifier: String,
    ) = withContext(
        IO,
    ) {
        val consumerId = localRepository.consumerId

        if (consumerId == null) {
            return@withContext Result.failure(RuntimeException(Error.CONSUMER_NOT_FOUND))
        }

        try {
            val testDevice = TestDevice(environment, signature, deviceName, identifier)
            apiRepository.pairDevice(consumerId, testDevice)
            Result.success(Unit)
        } catch (ex: HttpException) {
            Result.failure(ex)
        } catch (ex: Exception) {
            Result.failure(ConnectionException(ex.message))
        }
    }

    /**
     * This only switches to the IO dispatcher; the result and the overrideStatus handling come
     * from PermissionStorage.
     */
    suspend fun permission(permission: Boolean, overrideStatus: Boolean = true) = withContext(IO) {
        permissionStorage.permission(permission, overrideStatus)
    }

    /**
     * A missing opt-out record counts as not opted out.
     */
    fun isOptOut(): Boolean = localRepository.optOut?.enabled ?: false

    /**
     * The four storages synchronize one after another in this order. This is also public, so
     * callers can resync outside init.
     */
    suspend fun syncStorages() {
        optOutStorage.synchronize()
        tagStorage.synchronize()
        reportStorage.synchronize()
        permissionStorage.synchronize()
    }

    private suspend fun updateToken(newToken: String, consumerId: String) {
        val oldToken = localRepository.pushToken
        // Example: stored "abc" and new "abc" return without a request. A stored null, or stored
        // "abc" with new "xyz", goes on to the API call.
        if (oldToken != null && oldToken == newToken) {
            logging.i("Push token unchanged, no update required")
            return
        }

        // The local token is saved only after the API call returns, so a failed update fails init
        // and the same token is retried on the next init.
        apiRepository.updatePushToken(consumerId, newToken)
        localRepository.pushToken = newToken
    }

    private suspend fun addDefaultTags() {
        tagStorage.add(getPlatform().defaultTags)
    }

    private suspend fun register(consumer: Consumer): Result<RegisterResult> {
        return try {
            // The token and consumerId are written only after the server accepts the registration,
            // so a failed register leaves consumerId null and the next init retries.
            val registerResult = apiRepository.register(consumer, sdkConnector.licenseKey)
            localRepository.pushToken = consumer.token
            localRepository.consumerId = registerResult.id

            Result.success(registerResult)
        } catch (ex: HttpException) {
            Result.failure(ex)
        } catch (ex: Exception) {
            Result.failure(ConnectionException(ex.message))
        }
    }

    private suspend fun fetchEnvironment(): Result<Environment> = withContext(IO) {
        // When called from init this is already set by register, but it is checked again because
        // the method reads storage on its own.
        val consumerId = localRepository.consumerId
        if (consumerId == null) {
            return@withContext Result.failure(RuntimeException(Error.CONSUMER_NOT_FOUND))
        }

        try {
            // The fetched environment is saved locally before success is returned. On an exception
            // nothing is saved.
            return@withContext apiRepository
                .environment(consumerId, sdkConnector.licenseKey)
                .also { localRepository.environment = it }
                .let { Result.success(it) }
        } catch (ex: HttpException) {
            return@withContext Result.failure(ex)
        } catch (ex: Exception) {
            return@withContext Result.failure(ConnectionException(ex.message))
        }
    }
}
