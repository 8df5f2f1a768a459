package cloud.ralsavia.core.storage

import cloud.ralsavia.core.EZLog
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.ApiRepository
import cloud.ralsavia.core.data.http.Response
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.http.TagResult
import cloud.ralsavia.core.data.http.TagValidateStatus
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.Environment
import cloud.ralsavia.core.data.model.hashValue
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.ExceptionHandler
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.jsonIgnoreUnknown

import io.ktor.client.HttpClient
import io.ktor.http.isSuccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

class TagStorage(
    private val sdkConnector: SDKConnector
) : Storage() {

    private var customHttpClient: HttpClient? = null

    /**
     * A null client is passed on to ApiRepository, which is created lazily on first use so the
     * client is set before it is read.
     */
    constructor(sdkConnector: SDKConnector, customHttpClient: HttpClient? = null) : this(sdkConnector) {
        this.customHttpClient = customHttpClient
    }

    private val localRepository = LocalRepository(sdkConnector.localStorage)
    private val apiRepository by lazy { ApiRepository(sdkConnector, customHttpClient) }

    private val logging = EZLog("TagStorage", sdkConnector.logLevel)

    override suspend fun synchronize() {
        // Deletions are sent before additions, so a key that was removed and then added again ends
        // up stored on the server.
        val toDelete = localRepository.tagsToBeDeleted
        if (toDelete.isNotEmpty()) {
            deleteTags(toDelete)
        }
        val toStore = localRepository.tagsToBeSent
        if (toStore.isNotEmpty()) {
            saveTags(toStore)
        }
        if (sdkConnector.isDebugEnabled) {
            logging.i("TagStorage Sync: ${toStore.size} tags to store, ${toDelete.size} tags to delete")
        }
    }

    init {
        logging.e("init with unsaved tags: ${localRepository.tagsToBeSent}")
    }

    suspend fun add(coreTag: CoreTag) {
        add(listOf(coreTag))
    }

    suspend fun add(coreTags: Collection<CoreTag>) {
        // If no value is assigned by the user we ignore this tag. Empty value means tag is invalid.
        val tagsInput = coreTags.toMutableList().apply {
            removeAll {
                // True for both a null and an empty value, so tags without a usable value never
                // reach the queue.
                val remove = it.value?.isEmpty() != false
                if(remove) {
                    logging.d("Ignoring ${it.key} because value is empty")
                }
                remove
            }
        }
        var environment = localRepository.environment
        // Without a cached environment the config is fetched once; if that fails, environment
        // stays null and every tag is treated as not sensitive.
        if (environment == null) {
            val environmentResult = fetchEnvironmentConfig()
            environment = environmentResult.getOrNull()
        }
        tagsInput.forEach {
            val isTagSensitive = environment?.tagConfigurations?.firstOrNull { config -> config.key == it.key }?.isSensitive ?: false
            logging.e("tag is sensitive?: $isTagSensitive")
            if (isTagSensitive) {
                // The returned value is not used here, so this relies on hashValue changing the
                // tag in place; in repairTag the returned copy replaces the original.
                it.hashValue(sdkConnector.licenseKey)
            }
        }
        if (sdkConnector.isDebugEnabled) {
            logging.i("Add Tag(s): $tagsInput")
        }
        val existingTagsToBeSent: MutableSet<CoreTag> = localRepository.tagsToBeSent.toMutableSet()
        val existingValidTags = localRepository.tags
        val existingTagsToBeDeleted = localRepository.tagsToBeDeleted
        tagsInput.forEach { newTag ->
            // A stored tag whose key is queued for deletion is queued again, so it is sent after
            // the deletion.
            if (existingValidTags.contains(newTag) && !existingTagsToBeDeleted.contains(newTag.key)) {
                // checks if tag-value combination already exists but with a different value.
                // If not, tags must be the identical and nothing will happen
                val hasDifferentValue =
                    existingTagsToBeSent.any { existing -> existing.key == newTag.key && existing.value != newTag.value }
                if (!hasDifferentValue) {
                    return@forEach
                }
            }
            //tag must be new tag and queued to be sent
            existingTagsToBeSent.removeAll { tag -> tag.key == newTag.key }
            existingTagsToBeSent.add(newTag)
        }
        localRepository.tagsToBeSent = existingTagsToBeSent
    }

    fun getTags(): Set<CoreTag> {
        return localRepository.tags
    }

    fun getTagsToBeSent(): Set<CoreTag> {
        return localRepository.tagsToBeSent
    }

    fun getTagsToBeDeleted(): Set<String> {
        return localRepository.tagsToBeDeleted
    }

    /**
     * Returns a failure without a network call when no consumer id is stored, so queued tags stay
     * queued until one exists.
     */
    private suspend fun saveTags(tags: Collection<CoreTag>): Result<Response> {
        val id = localRepository.consumerId
            ?: return Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
        return try {
            val response = apiRepository.postTag(id, tags)
            if (response.status.isSuccess()) {
                val unfilteredTags: Set<CoreTag> = localRepository.tags
                val sendingTags: Set<CoreTag> = tags.toSet()
                // Built from the posted collection, so the stored set keeps at most one entry per
                // key, with the sent value winning.
                localRepository.tags = filterDoubleKeyEntries(unfilteredTags, sendingTags)
                // Runs only after the stored set is written, so a sent tag is never in neither
                // set; tags queued while the request ran stay queued.
                localRepository.tagsToBeSent = localRepository.tagsToBeSent - sendingTags
                Result.success(Response.EMPTY)
            } else {
                Result.failure(ConnectionException("Request not successful"))
            }
        } catch (e: HttpException) {
            // The server code 4010 refreshes the cached environment, so the next add hashes values
            // for keys now marked sensitive.
            if (e.error.code == 4010) { // refresh environment configuration
                fetchEnvironmentConfig()
            }
            // Without error data, or when the data cannot be decoded, both queues are left as they
            // were and the exception is still returned as a failure.
            e.error.data?.let {data ->
                val result = try {
                    jsonIgnoreUnknown.decodeFromString(
                        ListSerializer(
                            TagValidateStatus.serializer()
                        ), data
                    )
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    e.printStackTrace()
                    null
                }
                result?.let { errorTags ->
                    // Tags whose key appears in the server's error list stay queued for the next
                    // sync; all other posted tags are moved into the stored tags, since the
                    // request counts as handled for them. Tags queued while it ran stay queued.
                    val okTags = tags.filter { tagToBeSent -> errorTags.none { it.key == tagToBeSent.key } }.toSet()
                    localRepository.tagsToBeSent = localRepository.tagsToBeSent - okTags
                    localRepository.tags = localRepository.tags + okTags
                    handleErrorTagResult(errorTags)
                }
            }
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    /**
     * Drops every current tag whose key is also among the sending tags and adds the sending tags,
     * so that the local repository holds at most one entry per key.
     */
    private fun filterDoubleKeyEntries(
        unfilteredTags: Set<CoreTag>,
        sendingTags: Set<CoreTag>
    ): Set<CoreTag> {
        val sendingTagKeys = sendingTags.map { it.key }.toSet()
        val filteredTags = unfilteredTags.filterNot {
            if (sendingTagKeys.contains(it.key)) {
                logging.d("Tag $it updated as it was already in the Tag list")
                true
            } else {
                false
            }

        }
        // Example: current tags {a=1, b=2} and sending {a=3} give {b=2, a=3}.
        return filteredTags.plus(sendingTags).toSet()
    }

    suspend fun remove(tagKeys: String) {
        remove(listOf(tagKeys))
    }

    suspend fun remove(tags: List<String>) {
        // Keys already queued for deletion are kept, and the set drops repeated keys.
        val tagsToBeRemoved: MutableSet<String> = localRepository.tagsToBeDeleted.toMutableSet()
        tagsToBeRemoved.addAll(tags)
        localRepository.tagsToBeDeleted = tagsToBeRemoved
        // A queued tag of a removed key is dropped, so synchronize does not send it after the
        // deletion.
        localRepository.tagsToBeSent = localRepository.tagsToBeSent.filterNot { tags.contains(it.key) }.toSet()
    }

    private suspend fun deleteTags(tagNames: Collection<String>): Result<Response> {
        //call backend to remove tags
        val id = localRepository.consumerId
            ?: return Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
        return try {
            val response = apiRepository.deleteTag(id, tagNames)
            if (response.status.isSuccess()) {
                //remove from local storage
                val existingStoredTags = localRepository.tags
                // Only the sent keys leave the deletion list, so keys removed while the request
                // ran stay queued.
                val tagsToRemove = existingStoredTags.filter { tagNames.contains(it.key) }
                localRepository.tags = localRepository.tags - tagsToRemove.toSet()
                localRepository.tagsToBeDeleted = localRepository.tagsToBeDeleted - tagNames.toSet()
                Result.success(Response.EMPTY)
            } else {
                Result.failure(ConnectionException("Request not successful"))
            }
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    private suspend fun fetchEnvironmentConfig() : Result<Environment> {
        // Runs on the IO dispatcher, so callers on the main thread are not blocked by the request.
        return withContext(Dispatchers.IO) {
            val id = localRepository.consumerId
                ?: return@withContext Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
            try {
                val environment = apiRepository.environment(id, sdkConnector.licenseKey)
                //store environment in local repository
                localRepository.environment = environment
                Result.success(environment)
            } catch (e: HttpException) {
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(ConnectionException(e.message))
            }
        }
    }

    private fun handleErrorTagResult(erroneousTags: Collection<TagValidateStatus>) {
        erroneousTags.forEach {
            // MUST_BE_SENSITIVE keeps the tag queued with a hashed value for the next sync.
            // NOT_FOUND removes it from the queue. Any other result leaves it queued.
            when (TagResult.fromCode(it.result)) {
                TagResult.MUST_BE_SENSITIVE -> repairTag(it.key)
                TagResult.NOT_FOUND -> dropTag(it.key)
                else -> {
                    //no-op
                }
            }
        }
    }

    private fun repairTag(key: String) {
        val tags = localRepository.tagsToBeSent.toMutableSet()
        tags.hashTagValue(key)
        localRepository.tagsToBeSent = tags
    }

    private fun dropTag(key: String) {
        val tags = localRepository.tagsToBeSent.toMutableSet()
        tags.removeAll { it.key == key }
        localRepository.tagsToBeSent = tags
    }

    private fun MutableCollection<CoreTag>.hashTagValue(tagKey: String) {
        // Only the first matching tag is changed. The queue holds one entry per key, so there is
        // no second one.
        val tag = this.firstOrNull { it.key == tagKey }
        if (tag != null) {
            val correctedTag = tag.hashValue(sdkConnector.licenseKey)
            // Removed and added again instead of changed in place, because the hashed tag may
            // compare and hash differently inside the set.
            this.remove(tag)
            this.add(correctedTag)
        }
    }

    companion object {
        private const val CONSUMER_NOT_FOUND = "consumer id not found"
    }
}
