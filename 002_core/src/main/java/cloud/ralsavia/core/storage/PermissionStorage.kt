/*
 * Keeps the push permission in local storage and sends it to the server, keeping a failed value
 * for a later retry. permission sends the value for the stored consumer; on success it saves it as
 * the current permission and clears the pending record, and on failure it stores the value as
 * pending. synchronize resends a pending value through permission, and both share one
 * LocalRepository.
 */
package cloud.ralsavia.core.storage

import cloud.ralsavia.core.EZLog
import cloud.ralsavia.core.Error
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.ApiRepository
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.PendingPushPermission
import cloud.ralsavia.core.data.model.enums.PushPermission
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Storage class that handles storing permission state locally and syncing it with the server
 * @param customHttpClient A HttpClient that can be injected
 */
internal class PermissionStorage(private val sdkConnector: SDKConnector, private val customHttpClient: HttpClient? = null) : Storage() {
    private val localRepository = LocalRepository(sdkConnector.localStorage)
    /**
     * Built only on first use, so storage that never sends creates no ApiRepository.
     */
    private val apiRepository: ApiRepository by lazy {
        ApiRepository(sdkConnector, customHttpClient)
    }
    private val logging = EZLog("PermissionStorage", sdkConnector.logLevel)

    /**
     * Synchronize a pending permission with the server
     */
    override suspend fun synchronize() {
        val pendingPermission = localRepository.pendingPermission
        val storedPermission = pendingPermission.permission
        // A pending record whose permission is null is skipped.
        if (pendingPermission.isPending == true && storedPermission != null) {
            // Uses the default overrideStatus true, and the result is ignored; a failure stores
            // the value as pending again, so the next synchronize retries it.
            permission(storedPermission)
        }
    }

    /**
     * Send permission state to server
     *
     * @param permission push permission state
     * @param overrideStatus if false and there is no previous permission state, state will not be sent
     */
    suspend fun permission(permission: Boolean, overrideStatus: Boolean = true): Result<Unit> =
        withContext(Dispatchers.IO) {
            val consumerId = localRepository.consumerId
            if (consumerId == null) {
                return@withContext Result.failure(RuntimeException(Error.CONSUMER_NOT_FOUND))
            }
            // With overrideStatus false and no permission ever saved, nothing is sent and success
            // is returned.
            if (!overrideStatus && localRepository.permission == null) {
                return@withContext Result.success(Unit)
            }
            try {
                // Skips the request only when nothing is pending: a saved true with a request for
                // true and no pending record returns success without a call, but with a pending
                // record it is sent so the record gets cleared.
                if (localRepository.permission?.granted == permission && localRepository.pendingPermission.isPending != true) {
                    return@withContext Result.success(Unit)
                }
                apiRepository.permission(consumerId, permission)
                localRepository.permission = PushPermission(permission)
                clearPendingPermission()
                return@withContext Result.success(Unit)
            } catch (e: HttpException) {
                setPendingPermission(permission)
                return@withContext Result.failure(e)
            } catch (e: Exception) {
                // Any other exception is wrapped in ConnectionException, keeping only its message.
                setPendingPermission(permission)
                return@withContext Result.failure(ConnectionException(e.message))
            }
        }

    private fun setPendingPermission(permission: Boolean) {
        logging.d("Sending Permission failed. Store as Pending Permission")
        localRepository.pendingPermission = PendingPushPermission(permission, true)
    }

    private fun clearPendingPermission() {
        logging.d("Sending Permission successful. clearPendingPermission if there is any")
        // A null permission with false marks no pending value, so synchronize sends nothing.
        localRepository.pendingPermission = PendingPushPermission(null, false)
    }

}
