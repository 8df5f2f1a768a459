/*
 * Keeps a list of consumer tags in key-value preferences as JSON and syncs it with a tag server
 * over Ktor. Each stored tag carries a state, so changes made offline are kept as pending and sent
 * later by synchronize. tag and delete first change the local list, then call saveTags or
 * deleteTags. Those post or delete the batch, read back the server's list, and mark any difference
 * between the two lists as pending for the next sync. Every read and write goes through getTags
 * and storeTags on one preference key. Because of that, each step reloads the list rather than
 * trusting a copy taken earlier.
 */
package cloud.ralsavia.core

import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.extension.toStoredTag
import cloud.ralsavia.core.http.Response
import cloud.ralsavia.core.http.Result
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
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import korlibs.crypto.MD5
import org.lighthousegames.logging.logging

class TagStorage(
    private val kmmPreference: KMMPreference,
    private val licenseKey: String,
    private val showDebugInfo: Boolean = false,
    private val sdkVersion: String = "empty",
    private val endpoint: String? = null
) {

    /**
     * Set only by the secondary constructor. Its body runs before any method can be called, so the
     * lazy httpClient always sees it when first read.
     */
    private var customHttpClient: HttpClient? = null

    /**
     * Built on first use. Without a custom client it uses sdkVersion, showDebugInfo and endpoint
     * from the primary constructor.
     */
    private val httpClient: HttpClient by lazy {
        customHttpClient ?: getClient(sdkVersion, showDebugInfo, endpoint)
    }


    /**
     * Constructs a TagStorage instance with a custom HTTP client.
     *
     * Use this constructor to provide a pre-configured HttpClient.
     *
     * @param kmmPreference The K/MM preference storage used to persist tags.
     * @param licenseKey Used to mask sensitive tags before sending them.
     * @param customHttpClient The HTTP client instance to use for network requests.
     */
    constructor(kmmPreference: KMMPreference, licenseKey: String, customHttpClient: HttpClient) : this(
        kmmPreference, licenseKey
    ) {
        // Going through the primary constructor leaves sdkVersion "empty", showDebugInfo false and
        // endpoint null. This client replaces the one getClient would build.
        this.customHttpClient = customHttpClient
    }

    /**
     * A null result makes saveTags and deleteTags return a failure at once, before any request is
     * sent or the stored list is changed.
     */
    private fun getConsumerId() = kmmPreference.getString("consumer_id_key")

    /**
     * The pending lists come from one read taken before either request. deleteTags then reloads
     * storage, so it sees what saveTags has just written.
     */
    suspend fun synchronize() {
        val saved = getTags()
        var toStoreCount = 0
        var toDeleteCount = 0

        val toStore = saved.filter { it.state == TagState.PENDING_STORED }
        if (toStore.isNotEmpty()) {
            toStoreCount = toStore.size
            saveTags(toStore)
        }
        val toDelete = saved.filter { it.state == TagState.PENDING_DELETED }
        if (toDelete.isNotEmpty()) {
            toDeleteCount = toDelete.size
            deleteTags(toDelete)
        }
        if (showDebugInfo) logging.i { "Sync: $toStoreCount tags to store, $toDeleteCount tags to delete" }
    }

    fun getStoredTags(): List<Triple<String, String, String>> = getTags().map { Triple(it.key, it.value, it.state.toString()) }

    fun getSavedTags(): List<ConsumerTag> = getTags().map { it.toTag() }

    private fun storeTags(tags: List<StoredTag>) {
        kmmPreference.put("push_tags_key", Json.encodeToString(tags))
    }

    suspend fun tag(consumerTag: ConsumerTag) = tag(listOf(consumerTag))

    /**
     * Tags with a blank key or value are dropped. If nothing new is left, the server is not called
     * and an empty success is returned.
     */
    suspend fun tag(consumerTags: List<ConsumerTag>): Result<Response> {
        val saved = getTags()
        val newTags = consumerTags
            .filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .map {
                // Sensitive values are hashed together with the license key before they are stored
                // or sent, so the plain value never reaches preferences or the server. Duplicate
                // detection below therefore compares the hashed value; a tag pending deletion is no
                // duplicate, so tagging it again replaces the deletion.
                if (it.isSensitive) it.copy(value = MD5.digest((it.value + licenseKey).toByteArray()).toString())
                else it
            }
            .filterNot { newTag ->
                saved.any { it.state != TagState.PENDING_DELETED && it.key == newTag.key && it.value == newTag.value && it.isSensitive == newTag.isSensitive }
            }
            .map { it.toStoredTag() }

        // Only tags that are not already saved are sent, though the server's reply can still mark
        // others as pending.
        return if (newTags.isNotEmpty()) saveTags(newTags)
        else Result.success(Response.EMPTY)
    }

    /**
     * Success or failure, the tags passed in are merged into storage. distinctBy keeps the first
     * entry for each key and isSensitive pair, so the new tags replace saved ones with the same
     * key.
     */
    private suspend fun saveTags(tags: List<StoredTag>): Result<Response> {
        // A missing consumer id is the only path that leaves storage untouched.
        val consumerId = getConsumerId() ?: return Result.failure(RuntimeException("consumer id not found"))
        var newTags = tags
        val saved = getTags().toMutableList()
        val serverTags = mutableListOf<ConsumerTag>()

        return try {
            val response = httpClient.post(PostTag()) {
                contentType(ContentType.Application.Json)
                header("X-Consumer-Id", consumerId)
                setBody(tags.map { it.toTag() })
            }
            val responseTags: List<ConsumerTag> = response.body()
            serverTags.addAll(responseTags)
            // The server accepted the batch, so these tags are stored as STORED. A saved tag with
            // the same key but another value is overwritten, because distinctBy compares only the
            // key and isSensitive.
            newTags = newTags.map { it.copy(state = TagState.STORED) }
            storeTags((newTags + saved).distinctBy { it.key to it.isSensitive })

            // Reloaded from storage so that the comparison below uses the list that was just
            // written.
            saved.apply {
                clear()
                addAll(getTags())
            }


            // Tags only the server has become PENDING_DELETED, and tags only stored locally become
            // PENDING_STORED. For example, a reply of [a=1] against local [a=1, b=2] marks b as
            // PENDING_STORED.
            val localTags = saved.map { it.toTag() }
            val shouldBeDeleted = (serverTags - localTags.toSet()).map {
                StoredTag(
                    key = it.key,
                    value = it.value,
                    isSensitive = it.isSensitive,
                    ttl = it.ttl,
                    state = TagState.PENDING_DELETED
                )
            }

            val shouldBeStored = (localTags - serverTags.toSet()).map {
                StoredTag(
                    key = it.key,
                    value = it.value,
                    isSensitive = it.isSensitive,
                    ttl = it.ttl,
                    state = TagState.PENDING_STORED
                )
            }
            // The reconciled entries come first, so their pending state wins over the saved state
            // for the same key.
            storeTags((shouldBeStored + shouldBeDeleted + saved).distinctBy { it.key to it.isSensitive })

            if (response.headers.contains("X-Token-State", "BROKEN_TOKEN")) Result.success(
                Response.BROKEN_TOKEN
            )
            else Result.success(Response.EMPTY)
        } catch (e: HttpException) {
            // HttpException is caught first, so it is returned as it is. Either way the new tags
            // are kept in the state they were passed in, so a later synchronize can retry them.
            storeTags((newTags + saved).distinctBy { it.key to it.isSensitive })
            Result.failure(e)
        } catch (e: Exception) {
            storeTags((newTags + saved).distinctBy { it.key to it.isSensitive })
            // Any other error, such as a network failure, is wrapped in ConnectionException with
            // the original message.
            Result.failure(ConnectionException(e.message))
        }
    }


    suspend fun delete(consumerTag: ConsumerTag) = delete(listOf(consumerTag))

    /**
     * Tags are matched by key and isSensitive only, so a saved tag is marked whatever its value.
     * The marks are written before the request, so they persist if it fails.
     */
    suspend fun delete(consumerTags: List<ConsumerTag>): Result<Response> {
        val saved = getTags().map { tag ->
            if (consumerTags.any { it.key == tag.key && it.isSensitive == tag.isSensitive }) {
                tag.copy( state = TagState.PENDING_DELETED)
            } else tag
        }.toMutableList()

        storeTags(saved)

        // Every tag pending deletion is sent, including ones left over from earlier failed calls,
        // not only the ones passed in.
        return deleteTags(saved.filter { it.state == TagState.PENDING_DELETED })
    }

    /**
     * On failure nothing is written, so the tags keep their PENDING_DELETED state for synchronize.
     */
    private suspend fun deleteTags(tags: List<StoredTag>): Result<Response> {
        val consumerId = getConsumerId() ?: return Result.failure(RuntimeException("consumer id not found"))
        val saved = getTags()

        val serverTags = mutableListOf<ConsumerTag>()

        return try {
            val response = httpClient.delete(DeleteTag()) {
                contentType(ContentType.Application.Json)
                header("X-Consumer-Id", consumerId)
                setBody(tags.map { it.toTag() })
            }

            val responseTags: List<ConsumerTag> = response.body()
            serverTags.addAll(responseTags)

            // Удаляем успешно удаленные на сервере тэги из saved
            // При офлайне тэги останутся для PENDING_DELETED
            saved.filterNot { tag ->
                tags.any { it.key == tag.key && it.isSensitive == tag.isSensitive }
            }.let { newSaved ->
                storeTags(newSaved)
            }

            // Синхронизация с сервером: добавляем локальные тэги, отсутствующие на сервере
            val localTags = getTags().toMutableList().map { it.toTag() }
            // This runs the same reconciliation as saveTags, on the list that remains after the
            // removal above.
            val shouldBeDeleted = (serverTags - localTags.toSet()).map {
                StoredTag(
                    key = it.key,
                    value = it.value,
                    isSensitive = it.isSensitive,
                    ttl = it.ttl,
                    state = TagState.PENDING_DELETED
                )
            }
            val shouldBeStored = (localTags - serverTags.toSet()).map {
                StoredTag(
                    key = it.key,
                    value = it.value,
                    isSensitive = it.isSensitive,
                    ttl = it.ttl,
                    state = TagState.PENDING_STORED
                )
            }

            // Read again after the store above, so the merge starts from the list without the
            // deleted tags.
            val newSaved = getTags().toMutableList()
            storeTags((shouldBeStored + shouldBeDeleted + newSaved).distinctBy { it.key to it.isSensitive })

            // A BROKEN_TOKEN value in the X-Token-State header is passed back as a success value,
            // not as a failure.
            if (response.headers.contains("X-Token-State", "BROKEN_TOKEN")) {
                Result.success(Response.BROKEN_TOKEN)
            } else {
                Result.success(Response.EMPTY)
            }
        } catch (e: HttpException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ConnectionException(e.message))
        }
    }


    /**
     * If nothing is stored, an empty list is returned. Malformed stored JSON makes
     * decodeFromString throw.
     */
    private fun getTags(): List<StoredTag> {
        val string = kmmPreference.getString("push_tags_key") ?: "[]"
        return Json.decodeFromString<List<StoredTag>>(string)
    }

    /**
     * Unlike tag, this skips the blank check, the hashing and the duplicate check, and sends the
     * whole list as pending.
     */
    internal suspend fun forceTag(consumerTags: List<ConsumerTag>) : Result<Response> {
        return saveTags((consumerTags.map {
            StoredTag(
                key = it.key,
                value = it.value,
                isSensitive = it.isSensitive,
                ttl = it.ttl,
                state = TagState.PENDING_STORED
            )
        }))
    }

    companion object {
        /**
         * Used only to log sync counts when showDebugInfo is true.
         */
        private val logging = logging(TagStorage::class.simpleName)
    }
}
