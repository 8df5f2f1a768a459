/*
 * Drives PushService against the loopback backend and checks two things: what the backend
 * recorded, through its consumer records and request log, and what the SDK left in storage.
 * knownConsumer also marks storage as being at version 2. The migration tests instead write old
 * raw keys and leave the version at its default, so init migrates them first.
 */
package cloud.ralsavia.core

import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.OptOut
import cloud.ralsavia.core.data.model.PendingPushPermission
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.ReportType
import cloud.ralsavia.core.data.model.TestDevice
import cloud.ralsavia.core.data.model.enums.OptOutState
import cloud.ralsavia.core.data.model.enums.PushPermission
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushServiceTest : BackendTest() {

    @Test
    fun initOnNewDeviceFailsOnTheLicenceCheckAndStoresNothing() = runBlocking {
        // A fresh device has no consumer id, so init tries PUT /v2/consumer and gets a 403. That
        // must be the only request, and the migration version stays at 1.
        val result = pushService.init(TOKEN)

        assertEquals(403, (result.exceptionOrNull() as HttpException).error.code)
        assertEquals(listOf("PUT /v2/consumer"), backend.requests)
        assertNull(local.consumerId)
        assertNull(local.pushToken)
        assertEquals(1, local.currentMigrationVersion)
    }

    @Test
    fun initForKnownConsumerSendsDefaultTagsAndOnlyAChangedToken() = runBlocking {
        // knownConsumer stores TOKEN, so the first init sees an unchanged token and must not send
        // it. Only the two default tags reach the backend.
        val consumer = knownConsumer()

        assertEquals(CONSUMER_ID, pushService.init(TOKEN).getOrNull())
        assertEquals(setOf(DEFAULT_TAG_OS_VERSION, DEFAULT_TAG_MANUFACTURER), consumer.tags.keys)
        assertEquals("35", consumer.tags.getValue(DEFAULT_TAG_OS_VERSION).value)
        assertFalse("PATCH /v2/consumer/token" in backend.requests)

        // A new token is sent to the backend and stored locally. Once the backend is closed, the
        // request fails as a ConnectionException and the stored token stays token-2.
        assertEquals(CONSUMER_ID, pushService.init("token-2").getOrNull())
        assertEquals("token-2", consumer.token)
        assertEquals("token-2", local.pushToken)

        backend.close()
        assertTrue(pushService.init("token-3").exceptionOrNull() is ConnectionException)
        assertEquals("token-2", local.pushToken)
    }

    @Test
    fun initMigratesOldStorageAndSendsWhatIsPending() = runBlocking {
        // Old-format keys are written raw. The pending opt-out with enabled false has to become an
        // opt-in request, which is why the backend consumer starts opted out.
        local.consumerId = CONSUMER_ID
        local.putString("push_tags_key", """[{"key":"color","value":"red"}]""")
        local.putString("waiting_tags", """[{"key":"size","value":"L","ttl":"3600"}]""")
        local.putString("opt_out", """{"enabled":false,"state":"PENDING"}""")
        local.putString("permission_key", "\"GRANTED\"")
        // The second report has a blank type, so migration drops it and only the OPENED report is
        // posted.
        local.putString("reports_key", """[{"type":"OPENED","batchId":"b-1"},{"type":""}]""")
        val consumer = backend.knowConsumer(CONSUMER_ID, TOKEN).apply { optOut = true }

        pushService.init(TOKEN)

        assertEquals(2, local.currentMigrationVersion)
        // The old stored tag counts as already sent: it is kept locally but never posted. The
        // waiting tag is posted with its ttl.
        assertTrue(CoreTag("color", "red") in local.tags)
        assertEquals(CoreTag("size", "L", "3600"), consumer.tags["size"])
        assertFalse("color" in consumer.tags)
        assertEquals(OptOut(false, OptOutState.SENT), local.optOut)
        assertFalse(consumer.optOut)
        assertEquals(PushPermission(true), local.permission)
        assertEquals(listOf(Report(ReportType.OPENED, "b-1")), consumer.reports)
        assertTrue(local.pendingReports.isEmpty())
    }

    @Test
    fun initRepairsInvalidOldStorageFromTheBackend() = runBlocking {
        // A tag without a value fails the migration. Init then rebuilds tags, opt-out and
        // permission from the backend's consumer answer, and the version still moves to 2.
        local.consumerId = CONSUMER_ID
        local.putString("push_tags_key", """[{"key":"color"}]""")
        backend.knowConsumer(CONSUMER_ID, TOKEN).apply {
            tags["color"] = CoreTag("color", "blue")
            permission = false
        }

        pushService.init(TOKEN)

        assertEquals(2, local.currentMigrationVersion)
        assertTrue(CoreTag("color", "blue") in local.tags)
        assertEquals(OptOut(false, OptOutState.SENT), local.optOut)
        assertEquals(PushPermission(false), local.permission)
    }

    @Test
    fun tokenIsSentForTheStoredConsumer() = runBlocking {
        // With no consumer id stored, sending a token fails.
        assertTrue(pushService.token("token-2").isFailure)

        val consumer = knownConsumer()
        assertTrue(pushService.token("token-2").isSuccess)
        assertEquals("token-2", consumer.token)
    }

    @Test
    fun pairDeviceRecordsTheTestDevice() = runBlocking {
        val consumer = knownConsumer()

        assertTrue(pushService.pairDevice("staging", "signature", "Pixel", "device-1").isSuccess)
        assertEquals(TestDevice("staging", "signature", "Pixel", "device-1"), consumer.testDevice)
    }

    @Test
    fun permissionFollowsAndIsNotSentWithoutOverrideWhenNoneIsStored() = runBlocking {
        val consumer = knownConsumer()

        // With no override and no stored permission, the call succeeds without sending anything.
        assertTrue(pushService.permission(true, overrideStatus = false).isSuccess)
        assertNull(consumer.permission)
        assertTrue(backend.requests.isEmpty())

        // The repeated grant matches the stored permission and is not sent again. Once a
        // permission is stored, a change is sent even without override.
        pushService.permission(true)
        pushService.permission(true)
        assertEquals(true, consumer.permission)
        assertEquals(1, backend.requests.count { it == "PATCH /v2/consumer/permission/grant" })
        pushService.permission(false, overrideStatus = false)
        assertEquals(false, consumer.permission)
    }

    @Test
    fun failedPermissionStaysPendingUntilSyncSendsIt() = runBlocking {
        local.consumerId = CONSUMER_ID

        // The backend does not know this id, so the grant fails with a 404 and stays pending.
        // syncStorages sends it once the consumer exists and then resets the pending record.
        assertTrue(pushService.permission(true).exceptionOrNull() is HttpException)
        assertEquals(PendingPushPermission(true, true), local.pendingPermission)

        val consumer = backend.knowConsumer(CONSUMER_ID, TOKEN)
        pushService.syncStorages()
        assertEquals(true, consumer.permission)
        assertEquals(PendingPushPermission(null, false), local.pendingPermission)
    }

    @Test
    fun whileOptedOutNoRequestReachesTheBackend() = runBlocking {
        knownConsumer()
        assertFalse(pushService.isOptOut())

        // The opt-out is set only in storage. The empty request log shows that the later calls
        // were refused before sending, with the token call failing as a ConnectionException.
        local.optOut = OptOut(true, OptOutState.SENT)

        assertTrue(pushService.isOptOut())
        assertTrue(pushService.token("token-2").exceptionOrNull() is ConnectionException)
        assertTrue(pushService.pairDevice("staging", "signature", "Pixel", "device-1").isFailure)
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun unregisterDeletesTheConsumerAndWipesStorageEvenWhenTheDeleteFails() = runBlocking {
        knownConsumer()

        assertTrue(pushService.unregister().isSuccess)
        assertFalse(CONSUMER_ID in backend.consumers)
        assertNull(local.consumerId)

        // The delete of an unknown id fails with a 404, yet the local id is still wiped.
        local.consumerId = "unknown-consumer"
        assertTrue(pushService.unregister().exceptionOrNull() is HttpException)
        assertNull(local.consumerId)
    }

    @Test
    fun brokenTokenIsSentAgain() = runBlocking {
        // The backend holds a different token and flags every answer for this consumer as
        // BROKEN_TOKEN. After the pairing answer the SDK resends its stored TOKEN, and that clears
        // the flag.
        val consumer = knownConsumer()
        consumer.token = "broken"
        backend.breakToken(CONSUMER_ID)

        pushService.pairDevice("staging", "signature", "Pixel", "device-1")

        assertEquals(TOKEN, consumer.token)
        assertFalse(consumer.brokenToken)
    }
}
