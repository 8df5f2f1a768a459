/*
 * Checks how TagStorage queues tag additions and removals in storage, and how
 * PushService.syncStorages applies the backend's answer to those queues. The backend treats email
 * and phone as sensitive and accepts only values matching its hash pattern for them. The local
 * environment lists only email, so phone first goes out unhashed.
 */
package cloud.ralsavia.core

import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.Environment
import cloud.ralsavia.core.data.model.TagConfiguration
import cloud.ralsavia.core.extension.toSecureHash
import cloud.ralsavia.core.storage.TagStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagStorageTest : BackendTest() {

    private val tagStorage = TagStorage(connector)

    @Test
    fun addedAndRemovedTagsReachTheBackendAndRejectedOnesAreRepaired() = runBlocking {
        val consumer = knownConsumer()
        consumer.tags["size"] = CoreTag("size", "M")
        local.tags = setOf(CoreTag("size", "M"))
        // Only email is sensitive locally, so it is hashed with the licence key when queued. Phone
        // is queued raw, the empty nickname is never queued, and the backend does not know shoe.
        local.environment = Environment(listOf(TagConfiguration("email", true)))
        val email = "a@example.com".toSecureHash(LICENSE_KEY)
        val phone = "12345".toSecureHash(LICENSE_KEY)

        tagStorage.add(
            listOf(
                CoreTag("color", "red"), CoreTag("email", "a@example.com"), CoreTag("nickname", ""),
                CoreTag("phone", "12345"), CoreTag("shoe", "42"),
            ),
        )
        tagStorage.remove("size")
        assertEquals(setOf("color", "email", "phone", "shoe"), tagStorage.getTagsToBeSent().map { it.key }.toSet())
        assertTrue(CoreTag("email", email) in tagStorage.getTagsToBeSent())

        // The backend stores color and email, removes size, and rejects phone as must-be-sensitive
        // and shoe as not found. The SDK then drops shoe, requeues phone hashed and clears the
        // removal queue.
        pushService.syncStorages()

        assertEquals(mapOf("color" to CoreTag("color", "red"), "email" to CoreTag("email", email)), consumer.tags)
        assertEquals(setOf(CoreTag("color", "red"), CoreTag("email", email)), tagStorage.getTags())
        assertEquals(setOf(CoreTag("phone", phone)), tagStorage.getTagsToBeSent())
        assertTrue(tagStorage.getTagsToBeDeleted().isEmpty())

        // The requeued phone value now passes the backend's hash check.
        pushService.syncStorages()
        assertEquals(CoreTag("phone", phone), consumer.tags["phone"])
        assertTrue(tagStorage.getTagsToBeSent().isEmpty())
    }

    @Test
    fun theLastOfAnAddAndARemovalOfOneKeyBeforeSyncWins() = runBlocking {
        val consumer = knownConsumer()
        consumer.tags["size"] = CoreTag("size", "M")
        local.tags = setOf(CoreTag("size", "M"))

        // Adding then removing color leaves nothing to send. Removing then adding size leaves size
        // in place on both sides.
        tagStorage.add(CoreTag("color", "red"))
        tagStorage.remove("color")
        tagStorage.remove("size")
        tagStorage.add(CoreTag("size", "M"))
        pushService.syncStorages()

        assertEquals(mapOf("size" to CoreTag("size", "M")), consumer.tags)
        assertEquals(setOf(CoreTag("size", "M")), tagStorage.getTags())
    }

    @Test
    fun storedTagIsQueuedOnlyToReplaceAnotherQueuedValue() = runBlocking {
        knownConsumer()
        local.tags = setOf(CoreTag("color", "red"))

        // Adding a tag equal to the stored one queues nothing, while a different value is queued.
        // Re-adding the stored value then replaces the queued one instead of being skipped.
        tagStorage.add(CoreTag("color", "red"))
        assertTrue(tagStorage.getTagsToBeSent().isEmpty())

        tagStorage.add(CoreTag("color", "blue"))
        assertEquals(setOf(CoreTag("color", "blue")), tagStorage.getTagsToBeSent())

        tagStorage.add(CoreTag("color", "red"))
        assertEquals(setOf(CoreTag("color", "red")), tagStorage.getTagsToBeSent())
    }
}
