package cloud.ralsavia.core.storage

import cloud.ralsavia.core.EZLog
import cloud.ralsavia.core.Error
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.ApiRepository
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.OptOut
import cloud.ralsavia.core.data.model.enums.OptOutState
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.ExceptionHandler
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.jsonIgnoreUnknown
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Storage class that handles storing Opt-Out State locally and syncing it with the server
 *
 * @param customHttpClient A HttpClient that can be injected
 */
internal class OptOutStorage(sdkConnector: SDKConnector, private val customHttpClient: HttpClient? = null) : Storage() {
    private val localRepository = LocalRepository(sdkConnector.localStorage)
    /**
     * Created lazily, so no client is built unless a call reaches the server.
     */
    private val apiRepository: ApiRepository by lazy {
        ApiRepository(sdkConnector, customHttpClient)
    }
    private val logging = EZLog("OptOutStorage", sdkConnector.logLevel)

    /**
     * Store Opt-Out State locally and opt-out user from push
     *
     * @param optOut Boolean if user does want or does not want push messages
     * @return [Result] when successful or [Exception] when not
     */
    suspend fun optOut(optOut: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            val consumerId = localRepository.consumerId
            // Without a consumer the choice is kept as PENDING, so synchronize can send it once a
            // consumerId exists.
            if (consumerId == null) {
                localRepository.optOut = OptOut(optOut, OptOutState.PENDING)
                return@withContext Result.failure(RuntimeException(Error.CONSUMER_NOT_FOUND))
            }
            try {
                if (optOut) {
                    apiRepository.optOut(consumerId)
                } else {
                    apiRepository.optIn(consumerId)
                }
                // SENT is written only after the server call returns, so any failure leaves the
                // entry PENDING.
                localRepository.optOut = OptOut(optOut, OptOutState.SENT)
                return@withContext Result.success(Unit)
            } catch (e: HttpException) {
                localRepository.optOut = OptOut(optOut, OptOutState.PENDING)
                return@withContext Result.failure(e)
            } catch (e: Exception) {
                localRepository.optOut = OptOut(optOut, OptOutState.PENDING)
                return@withContext Result.failure(ConnectionException(e.message))
            }
        }

    /**
     * Synchronize Opt Out state with the server
     */
    override suspend fun synchronize() {
        try {
            val consumerId = localRepository.consumerId ?: return
            val optOut = localRepository.optOut ?: return
            // Only PENDING entries are resent; SENT or null states are left alone.
            if (optOut.state != OptOutState.PENDING) {
                return
            }
            // An enabled value of null is treated like false and sends opt-in.
            if (optOut.enabled == true) {
                apiRepository.optOut(consumerId)
            } else {
                apiRepository.optIn(consumerId)
            }
            localRepository.optOut = optOut.copy(state = OptOutState.SENT)
        } catch (e: Throwable) {
            logging.e("Failed to submit Opt-Out state")
        }
    }

    /**
     * Deserialize old Opt-Out to new format and store it
     * @param value serialized Opt-Out
     */
    fun migrateOptOut(value: String) {
        // Input that is not valid JSON is reported and leaves json null, so the stored value
        // becomes enabled false with a null state.
        val json = try {
            jsonIgnoreUnknown.decodeFromString(JsonObject.serializer(), value)
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
            exception.printStackTrace()
            null
        }
        // A missing or non-"true" enabled field yields false, because toBoolean on null or any
        // other text gives false.
        val enabled = json?.get("enabled")?.jsonPrimitive?.content.toBoolean()
        // A missing state field, a JSON null or a name that is not an OptOutState constant gives
        // null.
        val state = json?.get("state")?.jsonPrimitive?.content?.let { name -> OptOutState.entries.firstOrNull { it.name == name } }

        if (state == null) {
            logging.e("Failed to migrate Opt Out: Unknown State")
        }

        // The value is stored even when state is null, and synchronize skips it afterwards because
        // only PENDING entries are resent.
        localRepository.optOut = OptOut(enabled = enabled, state = state)
    }
}
