/*
 * Keeps a consumer's tags in local storage and syncs them with a remote API. Callers queue changes
 * through add and remove, which only update the local pending sets; synchronize later sends
 * pending deletions, then pending additions, using the stored consumer id. After a successful
 * server call, the pending set is cleared and the local tag set is replaced with the tags the
 * server returns. Tag values whose key the consumer config marks sensitive are hashed with the
 * license key before they are queued, and server validation errors can drop or hash pending tags.
 */
package cloud.ralsavia.core.storage

import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.ApiRepository
import cloud.ralsavia.core.data.http.Response
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.http.TagResult
import cloud.ralsavia.core.data.http.TagValidateStatus
import cloud.ralsavia.core.data.model.ConsumerConfig
import cloud.ralsavia.core.data.model.EZTag
import cloud.ralsavia.core.data.model.hashValue
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.fromJson
import io.ktor.client.HttpClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lighthousegames.logging.KmLog
import org.lighthousegames.logging.logging

@Suppress("TooManyFunctions")
class TagStorage constructor(
    private val sdkConnector: SDKConnector
) : Storage() {

    private var customHttpClient: HttpClient? = null

    constructor(sdkConnector: SDKConnector, customHttpClient: HttpClient? = null) : this(sdkConnector) {
        this.customHttpClient = customHttpClient
    }

    private val localRepository = LocalRepository(sdkConnector.localStorage)

    /**
     * Lazy, so the client assigned in the secondary constructor body, which runs after this
     * initializer, is the one handed to ApiRepository.
     */
    private val apiRepository by lazy {
        ApiRepository(sdkConnector, customHttpClient)
    }

    /**
     * Results from deleteTags and saveTags are ignored here; on failure their pending sets are
     * left in place, so the next call retries them. The logged counts are the sizes read before
     * sending.
     */
    override suspend fun synchronize() {
        // Pending deletions are sent before pending additions
        val undeletedTags = localRepository.tagsToBeDeleted
        if (undeletedTags.isNotEmpty()) {
            deleteTags(undeletedTags)
        }

        val unsavedTags = localRepository.tagsToBeSent
        if (unsavedTags.isNotEmpty()) {
            saveTags(unsavedTags)
        }

        if (sdkConnector.isDebugEnabled) {
            logging.i { "Sync: ${unsavedTags.size} tags to store, ${undeletedTags.size} tags to delete" }
        }
    }

    suspend fun add(ezTag: EZTag) = add(listOf(ezTag))

    @Suppress("ReturnCount")
    suspend fun add(ezTags: Collection<EZTag>) {
        val newTags = ezTags.toMutableList()
        // Tags without a key are dropped
        newTags.removeAll { it.key.isBlank() }

        // Get the consumer config
        val consumerConfig = localRepository.consumerConfig ?: fetchConsumerConfig().getOrNull()

        // Is some tag must be sensitive ?
        val checkedTags = newTags.map { tag ->
            if (consumerConfig?.tagConfigurations?.find { it.key == tag.key }?.isSensitive == true) {
                // The hashed copy replaces the tag, so a sensitive value is never queued in plain
                // form while a config is available.
                tag.hashValue(sdkConnector.licenseKey)
            } else {
                tag
            }
        }

        // A tag is queued when the synced set holds no equal tag, or when a pending tag has the
        // same key but a different value; any pending entry with that key is removed first, so
        // this loop leaves one pending tag per key. For example, with pending {a=1} and a=2 absent
        // from the synced set, a=1 is dropped and a=2 is queued.
        val localTagsToBeSent = localRepository.tagsToBeSent.toMutableSet()
        val localTags = localRepository.tags
        // Add or replace a tag to be added
        checkedTags.forEach { newTag ->
            if (!localTags.contains(newTag) || localTagsToBeSent.any { it.key == newTag.key && it.value != newTag.value }) {
                // We delete same key if exist
                localTagsToBeSent.removeAll { it.key == newTag.key }
                // Then we add tag
                localTagsToBeSent.add(newTag)
            }
        }
        localRepository.tagsToBeSent = localTagsToBeSent
    }

    val tags: Set<EZTag> get() = localRepository.tags

    val tagsToBeSent: Set<EZTag> get() = localRepository.tagsToBeSent

    val tagsToBeDeleted: Set<String> get() = localRepository.tagsToBeDeleted

    @Suppress("ReturnCount")
    private suspend fun saveTags(tags: Collection<EZTag>): Result<Response> {
        // Without a stored consumer id, no request is made and a failure is returned.
        localRepository.consumerId?.let { consumerId ->
            try {
                val newTags = apiRepository.postTag(consumerId, tags)
                // Pending additions are cleared only after the post succeeds, and the server's
                // returned tags become the synced set.
                localRepository.clearSendingTags()
                localRepository.tags = newTags
                return Result.success(Response.EMPTY)
            } catch (e: HttpException) {
                // Error data is parsed as a list of per-tag validation results, and each result
                // edits the pending set so the next sync sends corrected tags.
                e.error.data?.let { tagErrorString ->
                    tagErrorString.fromJson<List<TagValidateStatus>>()?.forEach { validation ->
                        repairTag(validation)
                    }
                }
                // Refresh the consumer config on error code 4010
                if (e.error.code == 4010) {
                    // The refreshed config is stored for later add calls; its result is not
                    // checked here.
                    fetchConsumerConfig()
                }
                return Result.failure(e)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels instead of being
                // reported as a ConnectionException.
                throw e
            } catch (e: Exception) {
                return Result.failure(ConnectionException(e.message))
            }
        }

        return Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
    }

    suspend fun remove(tagKeys: String) = remove(listOf(tagKeys))

    /**
     * Only queues keys for deletion; duplicates collapse because the pending deletions are kept as
     * a set.
     */
    suspend fun remove(tags: List<String>) {
        localRepository.tagsToBeDeleted = localRepository.tagsToBeDeleted.toMutableSet().apply {
            addAll(tags)
        }
    }

    @Suppress("ReturnCount")
    private suspend fun deleteTags(tags: Collection<String>): Result<Response> {
        localRepository.consumerId?.let { consumerId ->
            try {
                val newTags = apiRepository.deleteTag(consumerId, tags)
                localRepository.clearDeletionTags()
                localRepository.tags = newTags
                return Result.success(Response.EMPTY)
            } catch (e: HttpException) {
                return Result.failure(e)
            } catch (e: Exception) {
                return Result.failure(ConnectionException(e.message))
            }
        }
        return Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
    }

    @Suppress("ReturnCount")
    private suspend fun fetchConsumerConfig(): Result<ConsumerConfig> = withContext(Dispatchers.IO) {
        localRepository.consumerId?.let { consumerId ->
            try {
                val newConfig = apiRepository.consumerConfig(consumerId)
                localRepository.consumerConfig = newConfig
                return@withContext Result.success(newConfig)
            } catch (e: HttpException) {
                return@withContext Result.failure(e)
            } catch (e: Exception) {
                return@withContext Result.failure(ConnectionException(e.message))
            }
        }

        return@withContext Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
    }

    /**
     * Results are compared with the enum's string form. For NOT_FOUND, every pending tag with the
     * key is dropped; for MUST_BE_SENSITIVE, its value is hashed; any other result writes the set
     * back unchanged.
     */
    private fun repairTag(validation: TagValidateStatus) {
        val tags = localRepository.tagsToBeSent.toMutableSet()
        when (validation.result) {
            TagResult.NOT_FOUND.toString() -> {
                tags.removeAll { it.key == validation.key }
            }
            TagResult.MUST_BE_SENSITIVE.toString() -> {
                tags.hashTagValue(validation.key)
            }
        }

        localRepository.tagsToBeSent = tags
    }

    /**
     * Only the first pending tag with the key is replaced by its hashed copy; if none matches,
     * nothing changes.
     */
    private fun MutableCollection<EZTag>.hashTagValue(key: String) {
        this.firstOrNull { it.key == key }?.let { invalidTag ->
            val correctedTag = invalidTag.hashValue(sdkConnector.licenseKey)
            remove(invalidTag)
            add(correctedTag)
        }
    }

    companion object {
        private const val CONSUMER_NOT_FOUND = "consumer id not found"
        private val logging: KmLog = logging(TagStorage::class.simpleName)
    }
}
