package cloud.ralsavia.core

import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.toSecureHash
import cloud.ralsavia.core.extension.toStoredTag
import cloud.ralsavia.core.http.Repository
import cloud.ralsavia.core.http.Response
import cloud.ralsavia.core.http.Result
import cloud.ralsavia.core.http.TagResult
import cloud.ralsavia.core.http.TagValidateStatus
import cloud.ralsavia.core.http.jsonIgnoreUnknown
import cloud.ralsavia.core.model.ConsumerConfigResponse
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.EZTag
import cloud.ralsavia.core.model.StoredTag
import cloud.ralsavia.core.model.enums.TagState
import cloud.ralsavia.core.preference.KMMPreference
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import org.lighthousegames.logging.logging

class TagStorage internal constructor(
    private val kmmPreference: KMMPreference,
    private val licenseKey: String,
    private val showDebugInfo: Boolean = false,
    sdkVersion: String = "empty",
    endpoint: String? = null
) {
    private val repo = Repository(kmmPreference, showDebugInfo, sdkVersion, endpoint)

    /**
     * The custom client is set after the primary constructor has built repo with default debug,
     * version and endpoint values.
     */
    constructor(
        kmmPreference: KMMPreference,
        licenseKey: String,
        customHttpClient: HttpClient
    ): this(kmmPreference, licenseKey) {
        repo.setCustomHttpClient(customHttpClient)
    }

    private val consumerId: String?
        get() = kmmPreference.getString("consumer_id_key")

    /**
     * Synchronizes tags between the consumer's tags and the tags stored in the server.
     * If there are any tags that need to be stored, registers them.
     * If there are any tags that need to be deleted, deletes them.
     * If debug info is enabled, logs the number of tags to store and delete.
     */
    suspend fun synchronize() {
        // Stores run before deletes; each call re-reads storage, so the deletes see the result of
        // the store.
        val saved = getTags()
        val toStore = saved.filter { it.state == TagState.PENDING_STORED }
        val toDelete = saved.filter { it.state == TagState.PENDING_DELETED }
        if (toStore.isNotEmpty()) {
            saveTags(toStore)
        }
        if (toDelete.isNotEmpty()) {
            deleteTags(toDelete)
        }
        if (showDebugInfo) {
            logging.i { "Sync: ${toStore.size} tags to store, ${toDelete.size} tags to delete" }
        }
    }

    /**
     * Returns a list of triples of the locally stored tags.
     * Each triple consists of the tag key, tag value, and tag state (as a string).
     *
     * @return A list of triples where each triple contains:
     *         - the tag key
     *         - the tag value
     *         - the tag state as a string
     */
    fun getStoredTags(): List<Triple<String, String, String>> =
        getTags().map { Triple(it.key, it.value, it.state.toString()) }

    /**
     * Returns a list of tags that are currently saved.
     *
     * @return A list of [EZTag] that are saved.
     */
    fun getSavedTags(): List<EZTag> = getTags().map { it.toTag().let { tag -> EZTag(tag.key, tag.value, tag.ttl) } }

    private fun storeTags(tags: List<StoredTag>) =
        kmmPreference.put("push_tags_key", jsonIgnoreUnknown.encodeToString(tags))

    /**
     * Tags the consumer with the given EZTag.
     *
     * @param ezTag the EZTag to be registered
     * @return a Result containing a Response
     */
    suspend fun tag(ezTag: EZTag): Result<Response> = tag(listOf(ezTag))

    /**
     * Tags the consumer with the given list of EZTag.
     *
     * @param ezTag the list of EZTag to be registered
     * @return a Result containing a Response
     */
    suspend fun tag(ezTag: List<EZTag>): Result<Response> {
        // The config is read and decoded once per tag; a key missing from the config, or no config
        // at all, counts as not sensitive.
        val consumerTags = ezTag.map { tag ->
            val config = getConfig()
            val sensitive = config
                ?.tagConfigurations?.find { it.key == tag.key }?.isSensitive ?: false
            ConsumerTag(tag.key, tag.value, sensitive, tag.ttl)
        }
        return tag(consumerTags)
    }

    private fun getConfig(): ConsumerConfigResponse? {
        val consumerConfigString = kmmPreference.getString("consumer_config_key")
        return if (consumerConfigString != null) {
            jsonIgnoreUnknown.decodeFromString<ConsumerConfigResponse>(consumerConfigString)
        } else {
            null
        }
    }

    internal suspend fun tag(consumerTag: ConsumerTag): Result<Response> {
        val consumerTags = listOf(consumerTag)
        return tag(consumerTags)
    }

    internal suspend fun tag(consumerTags: List<ConsumerTag>): Result<Response> {
        val saved = getTags()
        // Blank keys or values are dropped silently. Sensitive values are hashed before the
        // duplicate check so they compare with the hashed values already stored; a tag pending
        // deletion is no duplicate, so tagging it again replaces the deletion.
        val newTags = consumerTags
            .filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .map {
                if (it.isSensitive) {
                    it.copy(value = it.value.toSecureHash(licenseKey))
                } else {
                    it
                }
            }
            .filterNot { newTag ->
                saved.any {
                    it.state != TagState.PENDING_DELETED &&
                            it.key == newTag.key &&
                            it.value == newTag.value &&
                            it.isSensitive == newTag.isSensitive
                }
            }
            .map { it.toStoredTag() }
        return if (newTags.isNotEmpty()) {
            saveTags(newTags)
        } else {
            Result.success(Response.EMPTY)
        }
    }

    private suspend fun saveTags(tags: List<StoredTag>): Result<Response> {
        consumerId?.let {
            var newTags = tags
            var saved = getTags().toMutableList()
            val serverTags = mutableListOf<ConsumerTag>()
            try {
                val response = repo.postTag(it, tags.map { it.toTag() })
                val responseTags = response.body<List<ConsumerTag>>()
                serverTags.addAll(responseTags)
                newTags = newTags.map {
                    it.copy(state = TagState.STORED)
                }
                // distinctBy keeps the first occurrence, so the freshly STORED copies placed
                // before the old saved list win over older entries with the same key and
                // sensitivity flag.
                storeTags((newTags + saved).distinctBy { tag -> tag.key to tag.isSensitive })
                // Re-read after the first write so the diff against the server reply uses the
                // merged list, not the stale snapshot taken before the request.
                saved = getTags().toMutableList()
                val localTags = saved.map { it.toTag() }
                // Tags the server reports but the local list lacks are queued as PENDING_DELETED,
                // and local tags the server lacks are queued as PENDING_STORED; synchronize later
                // sends both queues.
                val shouldBeDeleted = serverTags.minus(localTags.toSet())
                    .map { storedTag ->
                        StoredTag(
                            key = storedTag.key,
                            value = storedTag.value,
                            isSensitive = storedTag.isSensitive,
                            ttl = storedTag.ttl,
                            state = TagState.PENDING_DELETED
                        )
                    }
                val shouldBeStored = localTags.minus(serverTags.toSet())
                    .map { consumerTag ->
                        StoredTag(
                            key = consumerTag.key,
                            value = consumerTag.value,
                            isSensitive = consumerTag.isSensitive,
                            ttl = consumerTag.ttl,
                            state = TagState.PENDING_STORED
                        )
                    }
                // Pending entries come first so that, for a shared key and sensitivity flag, the
                // pending state replaces the STORED copy from saved.
                storeTags((shouldBeStored + shouldBeDeleted + saved).distinctBy { tag -> tag.key to tag.isSensitive })
                return if (response.headers.contains("X-Token-State", "BROKEN_TOKEN")) {
                    Result.success(Response.BROKEN_TOKEN)
                } else {
                    Result.success(Response.EMPTY)
                }
            } catch (e: HttpException) {
                // newTags still holds the caller's states here, usually PENDING_STORED, so a
                // failed request leaves them queued for the next synchronize.
                var tagsToBeStored = newTags + saved
                e.error.data?.let { data ->
                    tagsToBeStored = filterFaultyTags(data, tagsToBeStored)
                }
                storeTags(tagsToBeStored.distinctBy { tag -> tag.key to tag.isSensitive })
                // On error code 4010 the consumer config is fetched again, so later calls to tag
                // read fresh isSensitive flags.
                if (e.error.code == 4010) {
                    consumerConfig()
                }
                return Result.failure(e)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure, including a body that does not decode, keeps the tags as
                // given and reports it as a ConnectionException.
                storeTags((newTags + saved).distinctBy { tag -> tag.key to tag.isSensitive })
                return Result.failure(ConnectionException(e.message))
            }
        }
        // Reached only when no consumer id is stored; nothing is sent and local storage is left
        // unchanged.
        return Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
    }

    /**
     * Deletes the given EZTag from the server and local storage.
     *
     * @param ezTag the EZTag to be deleted, matched by key and value.
     * @return a Result containing a Response
     */
    suspend fun delete(ezTag: EZTag) = delete(listOf(ezTag))

    /**
     * Deletes the given list of EZTag from the server and local storage.
     *
     * @param ezTags the list of EZTag to be deleted, matched by key and value.
     * @return a Result containing a Response
     */
    suspend fun delete(ezTags: List<EZTag>): Result<Response> {
        // Matching is by key and value only, so a sensitive tag matches only when the given value
        // equals the stored hash.
        val saved = getTags().map { tag ->
            if (ezTags.any { it.key == tag.key && it.value == tag.value }) {
                tag.copy(state = TagState.PENDING_DELETED)
            } else {
                tag
            }
        }.toMutableList()

        // The PENDING_DELETED marks are written before the request, so a failed delete is retried
        // by synchronize.
        storeTags(saved)

        return deleteTags(saved.filter { it.state == TagState.PENDING_DELETED })
    }

    private suspend fun deleteTags(tags: List<StoredTag>): Result<Response> {
        consumerId?.let {
            val saved = getTags()
            val serverTags = mutableListOf<ConsumerTag>()
            try {
                val response = repo.deleteTag(it, tags.map { it.toTag() })
                val responseTags = response.body<List<ConsumerTag>>()
                serverTags.addAll(responseTags)
                // Sent tags are removed by key and sensitivity, whatever their value, before the
                // server reply is compared with what remains.
                val remainingTags = saved.filterNot { tag ->
                    tags.any {
                        it.key == tag.key && it.isSensitive == tag.isSensitive
                    }
                }
                storeTags(remainingTags)
                val localTags = getTags().toMutableList()
                val localConsumerTags = localTags.map { it.toTag() }
                val shouldBeDeleted = serverTags.minus(localConsumerTags.toSet())
                    .map { storedTag ->
                        StoredTag(
                            key = storedTag.key,
                            value = storedTag.value,
                            isSensitive = storedTag.isSensitive,
                            ttl = storedTag.ttl,
                            state = TagState.PENDING_DELETED
                        )
                    }
                val shouldBeStored = localConsumerTags.minus(serverTags.toSet())
                    .map { consumerTag ->
                        StoredTag(
                            key = consumerTag.key,
                            value = consumerTag.value,
                            isSensitive = consumerTag.isSensitive,
                            ttl = consumerTag.ttl,
                            state = TagState.PENDING_STORED
                        )
                    }
                // As in saveTags, pending entries are placed first so distinctBy keeps them over
                // the existing local copy.
                storeTags((shouldBeStored + shouldBeDeleted + localTags).distinctBy { tag -> tag.key to tag.isSensitive })

                return if (response.headers.contains("X-Token-State", "BROKEN_TOKEN")) {
                    Result.success(Response.BROKEN_TOKEN)
                } else {
                    Result.success(Response.EMPTY)
                }
            } catch (e: HttpException) {
                // Unlike saveTags, a failed delete leaves storage as written by the caller, so
                // tags stay PENDING_DELETED.
                return Result.failure(e)
            } catch (e: Exception) {
                return Result.failure(ConnectionException(e.message))
            }
        }
        return Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
    }

    /**
     * A missing preference decodes as an empty list; malformed stored JSON throws from here into
     * every caller.
     */
    private fun getTags(): List<StoredTag> {
        val str = kmmPreference.getString("push_tags_key") ?: "[]"
        return jsonIgnoreUnknown.decodeFromString<MutableList<StoredTag>>(str)
    }

    /**
     * Drops tags whose key the server reported as NOT_FOUND or MUST_BE_SENSITIVE; keys flagged
     * MUST_BE_SENSITIVE are re-added hashed with isSensitive set. Tags with keys absent from data
     * are kept. If data does not decode, the list is returned unchanged.
     */
    private fun filterFaultyTags(
        data: String,
        tags: List<StoredTag>,
    ): List<StoredTag> {
        try {
            val invalidKeys = jsonIgnoreUnknown
                .decodeFromString<List<TagValidateStatus>>(data)
                .filter { it.result == TagResult.NOT_FOUND.toString() || it.result == TagResult.MUST_BE_SENSITIVE.toString() }
                .map { it.key }
                .toMutableList()
            val filtered = tags.filterNot { invalidKeys.contains(it.key) }

            val keysToFlip =
                jsonIgnoreUnknown
                    .decodeFromString<List<TagValidateStatus>>(data)
                    .filter { it.result == TagResult.MUST_BE_SENSITIVE.toString() }
                    .map { it.key }
                    .toSet()
            // Only tags whose key is flagged are hashed, and only in this path; a tag already
            // stored sensitive would be hashed a second time.
            val flipped = tags.mapNotNull { tag ->
                if (tag.key in keysToFlip) {
                    tag.copy(value = tag.value.toSecureHash(licenseKey), isSensitive = true)
                } else {
                    null
                }
            }

            return filtered + flipped
        } catch (e: SerializationException) {
            return tags
        }
    }

    /**
     * The request and preference write run on Dispatchers.IO; the result is ignored by its only
     * caller.
     */
    private suspend fun consumerConfig(): Result<ConsumerConfigResponse> = withContext(Dispatchers.IO) {
        consumerId?.let {
            try {
                val response = repo.consumerConfig(it)
                val consumerConfig = response.body<ConsumerConfigResponse>()
                kmmPreference.put(
                    "consumer_config_key",
                    jsonIgnoreUnknown.encodeToString(consumerConfig),
                )
                return@withContext Result.success(consumerConfig)
            } catch (e: HttpException) {
                return@withContext Result.failure(e)
            } catch (e: Exception) {
                return@withContext Result.failure(ConnectionException(e.message))
            }
        }
        return@withContext Result.failure(RuntimeException(CONSUMER_NOT_FOUND))
    }

    // INTERNAL FUNCTIONS

    internal suspend fun forceTag(consumerTags: List<ConsumerTag>): Result<Response> {
        return saveTags(consumerTags.map {
            StoredTag(
                key = it.key,
                value = it.value,
                isSensitive = it.isSensitive,
                ttl = it.ttl,
                state = TagState.PENDING_STORED
            )
        })
    }

    internal companion object {
        private const val CONSUMER_NOT_FOUND = "consumer id not found"
        private val logging = logging(TagStorage::class.simpleName)
    }
}
