/*
 * Keeps a consumer's key/value tags in a preference entry as a JSON list, each tag carrying a sync
 * state, and mirrors changes to a server over HTTP. tag and delete first mark entries locally,
 * then saveTags or deleteTags send them with the consumer id header. After a successful reply, the
 * server's list is diffed against the local one, and any mismatch is re-marked as pending.
 * synchronize replays whatever is still pending. Each step re-reads the list through getTags and
 * writes it back through storeTags, so that preference entry is the only shared state.
 */
package cloud.ralsavia.core

import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.toStoredTag
import cloud.ralsavia.core.http.Response
import cloud.ralsavia.core.http.getClient
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.StoredTag
import cloud.ralsavia.core.model.enums.TagState
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.resources.DeleteTag
import cloud.ralsavia.core.resources.PostTag
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import korlibs.crypto.MD5
import org.lighthousegames.logging.logging

internal class TagStorage(
    private val kmmPreference: KMMPreference,
    private val licenseKey: String,
    private val showDebugInfo: Boolean = false,
    private val sdkVersion: String = "empty",
) {

    /**
     * Only the secondary constructor sets this, and it does so after the primary constructor has
     * run.
     */
    private var customHttpClient: HttpClient? = null

    /**
     * The lazy delegate delays the choice until first use, so a client assigned by the secondary
     * constructor is still picked up.
     */
    private val httpClient: HttpClient by lazy { customHttpClient ?: getClient(sdkVersion, showDebugInfo) }

    constructor(
        kmmPreference: KMMPreference,
        licenseKey: String,
        customHttpClient: HttpClient,
    ) : this(kmmPreference, licenseKey) {
        this.customHttpClient = customHttpClient
    }

    /**
     * Read anew on each access. When it is null, saveTags and deleteTags fail before any network
     * call.
     */
    private val consumerId: String?
        get() = kmmPreference.getString("consumer_id_key")

    /**
     * Pending stores are sent before pending deletes. The Result of each call is ignored, so a
     * failure only leaves those entries pending for the next run.
     */
    suspend fun synchronize() {
        val saved = getTags()
        val shouldBeStored = saved.filter { it.state == TagState.PENDING_STORED }
        var toStoredCount = 0
        if (shouldBeStored.isNotEmpty()) {
            toStoredCount = shouldBeStored.size
            saveTags(shouldBeStored)
        }

        val shouldBeDeleted = saved.filter { it.state == TagState.PENDING_DELETED }
        var toDeleteCount = 0
        if (shouldBeDeleted.isNotEmpty()) {
            toDeleteCount = shouldBeDeleted.size
            deleteTags(shouldBeDeleted)
        }

        if (showDebugInfo) {
            logging.i { "Sync: $toStoredCount tags to stored, $toDeleteCount tags to delete" }
        }
    }

    /**
     * Exposes the sync state as text next to each key and value.
     */
    val storedTags: List<Triple<String, String, String>>
        get() = getTags().map { Triple(it.key, it.value, it.state.toString()) }

    val savedTags: List<ConsumerTag>
        get() = getTags().map { it.toTag() }

    /**
     * Overwrites the whole stored list, so callers must pass every entry they want to keep.
     */
    private fun storeTags(tags: List<StoredTag>) {
        kmmPreference.put(
            "push_tags_key",
            Json.encodeToString(ListSerializer(StoredTag.serializer()), tags),
        )
    }

    suspend fun tag(consumerTag: ConsumerTag): Result<Response> = tag(listOf(consumerTag))

    /**
     * Drops tags with a blank key or value and hashes sensitive values. It then skips tags already
     * saved with the same key, value and sensitivity. Example: a saved STORED ("color","red")
     * makes a new ("color","red") a no-op.
     */
    suspend fun tag(consumerTags: List<ConsumerTag>): Result<Response> {
        val saved = getTags()
        val newTags = consumerTags
            .filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .fold(mutableListOf<ConsumerTag>()) { list, item: ConsumerTag ->
                // Sensitive values are kept only as an MD5 hash salted with the license key
                list += if (item.isSensitive) {
                    item.copy(
                        value = MD5.digest(
                            item.value.plus(other = licenseKey)
                                .encodeToByteArray(),
                        ).toString(),
                    )
                } else {
                    item
                }
                list
            }
            .filterNot { newTag ->
                // A tag pending deletion is no duplicate, so tagging it again replaces the deletion.
                saved.any {
                    it.state != TagState.PENDING_DELETED &&
                            it.key == newTag.key &&
                            it.value == newTag.value &&
                            it.isSensitive == newTag.isSensitive
                }
            }
            .fold(mutableListOf<StoredTag>()) { list, item ->
                list += item.toStoredTag()
                list
            }
        // If nothing is left after filtering, this returns success without a request.
        return if (newTags.isNotEmpty()) {
            saveTags(newTags)
        } else {
            Result.success(Response.EMPTY)
        }
    }

    private suspend fun saveTags(tags: List<StoredTag>): Result<Response> {
        val consumerId = consumerId
            ?: return Result.failure(RuntimeException("consumer id not found"))

        // These are vars so the catch branches can write back whichever list was current when the
        // failure happened.
        var newTags = tags
        var saved = getTags().toMutableList()
        val serverTags = ArrayList<ConsumerTag>()
        return try {
            val response = httpClient.post(PostTag()) {
                contentType(ContentType.Application.Json)
                header("X-Consumer-Id", consumerId)
                setBody<List<ConsumerTag>>(tags.map(StoredTag::toTag))
            }
            val responseTags = response.body<List<ConsumerTag>>()
            serverTags.addAll(responseTags)

            // The server accepted the post, so the sent entries become STORED.
            newTags = newTags.map { it.copy(state = TagState.STORED) }
            // distinctBy keeps the first entry per key and sensitivity, and new entries come
            // first. A saved ("color","red") is therefore replaced by a new ("color","blue"): one
            // value per key.
            storeTags((newTags + saved).distinctBy { it.key to it.isSensitive })
            saved = getTags().toMutableList()
            val localTags = saved.map { it.toTag() }
            // Set difference on ConsumerTag values: server tags missing locally are queued for
            // deletion, and local tags missing on the server are queued for storing.
            val shouldBeDeleted = (serverTags - localTags.toSet()).map {
                StoredTag(it.key, it.value, it.isSensitive, TagState.PENDING_DELETED)
            }
            val shouldBeStored = (localTags - serverTags.toSet()).map {
                StoredTag(it.key, it.value, it.isSensitive, TagState.PENDING_STORED)
            }
            // The fresh pending marks are listed first, so they override the saved entry with the
            // same key and sensitivity.
            storeTags((shouldBeStored + shouldBeDeleted + saved).distinctBy { it.key to it.isSensitive })
            // A BROKEN_TOKEN header still counts as success but is reported through the Response
            // value.
            if (response.headers.contains("X-Token-State", "BROKEN_TOKEN")) {
                Result.success(Response.BROKEN_TOKEN)
            } else {
                Result.success(Response.EMPTY)
            }
        } catch (e: HttpException) {
            // The entries are written back with the state they arrived in, so synchronize can
            // retry them later.
            storeTags((newTags + saved).distinctBy { it.key to it.isSensitive })
            Result.failure(e)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a failure Result.
            throw e
        } catch (e: Exception) {
            storeTags((newTags + saved).distinctBy { it.key to it.isSensitive })
            Result.failure(ConnectionException(e.message))
        }
    }

    suspend fun delete(consumerTag: ConsumerTag): Result<Response> = delete(listOf(consumerTag))

    /**
     * Matches saved entries by key and sensitivity only, ignoring the value. The marks are stored
     * before the request, so they survive a failed call.
     */
    suspend fun delete(consumerTags: List<ConsumerTag>): Result<Response> {
        val saved = getTags()
        val updated = saved
            .map {
                if (consumerTags.any { tag -> tag.key == it.key && tag.isSensitive == it.isSensitive }) {
                    it.copy(state = TagState.PENDING_DELETED)
                } else {
                    it
                }
            }
            .toMutableList()

        storeTags(updated)

        // Includes entries marked pending-deleted by earlier calls, not just the ones named here.
        val forDeleted = updated
            .filter { it.state == TagState.PENDING_DELETED }

        return deleteTags(forDeleted)
    }

    /**
     * On success, the sent entries are removed locally and then reconciled with the server's list.
     * On failure nothing is written, so the pending-deleted marks stay in place.
     */
    private suspend fun deleteTags(tags: List<StoredTag>): Result<Response> {
        val consumerId = consumerId
            ?: return Result.failure(RuntimeException("consumer id not found"))

        val saved = getTags()
        val serverTags = ArrayList<ConsumerTag>()
        return try {
            val response = httpClient.delete(DeleteTag()) {
                contentType(ContentType.Application.Json)
                header("X-Consumer-Id", consumerId)
                setBody<List<ConsumerTag>>(tags.map(StoredTag::toTag))
            }
            val responseTags = response.body<List<ConsumerTag>>()
            serverTags.addAll(responseTags)

            // Removal matches on key and sensitivity, just as delete marks them.
            val remainingTags = saved
                .filterNot {
                    tags.any { tag -> tag.key == it.key && tag.isSensitive == it.isSensitive }
                }
            storeTags(remainingTags)
            // Re-read after the write so the diff uses the list without the removed entries.
            val saved = getTags().toMutableList()
            val localTags = saved.map { it.toTag() }
            val shouldBeDeleted = (serverTags - localTags.toSet()).map {
                StoredTag(it.key, it.value, it.isSensitive, TagState.PENDING_DELETED)
            }
            val shouldBeStored = (localTags - serverTags.toSet()).map {
                StoredTag(it.key, it.value, it.isSensitive, TagState.PENDING_STORED)
            }
            storeTags((shouldBeStored + shouldBeDeleted + saved).distinctBy { it.key to it.isSensitive })
            if (response.headers.contains("X-Token-State", "BROKEN_TOKEN")) {
                Result.success(Response.BROKEN_TOKEN)
            } else {
                Result.success(Response.EMPTY)
            }
        } catch (e: HttpException) {
            // HTTP errors are returned as is. Other errors below are wrapped in
            // ConnectionException.
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }

    /**
     * A missing preference yields an empty list. Malformed JSON makes decodeFromString throw.
     */
    private fun getTags(): List<StoredTag> {
        val string = kmmPreference.getString("push_tags_key") ?: "[]"
        return Json.decodeFromString(ListSerializer(StoredTag.serializer()), string)
    }

    companion object {
        /**
         * Used only by synchronize, and only when showDebugInfo is set.
         */
        private val logging = logging(TagStorage::class.simpleName)
    }
}
