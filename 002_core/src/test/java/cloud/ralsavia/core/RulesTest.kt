/*
 * Checks rules that sit beneath PushService: how an error answer moves the sync timeouts, and how
 * a non-JSON error body is kept. It also checks that changes queued while a request runs survive
 * its result being applied, how strictly Migration1To2 reads each old value, and how unreadable
 * stored values read back. Storages are built directly where a test needs to hook their shared
 * HttpClient.
 */
package cloud.ralsavia.core

import cloud.ralsavia.core.data.LocalRepository.Companion.OPT_OUT_KEY
import cloud.ralsavia.core.data.LocalRepository.Companion.PERMISSION_KEY
import cloud.ralsavia.core.data.LocalRepository.Companion.REPORTS_KEY
import cloud.ralsavia.core.data.LocalRepository.Companion.TAGS_KEY
import cloud.ralsavia.core.data.http.getClient
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.Environment
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.ReportType
import cloud.ralsavia.core.data.model.enums.PushPermission
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.exceptions.InvalidMigrationStructureException
import cloud.ralsavia.core.migration.Migration1To2
import cloud.ralsavia.core.storage.ReportStorage
import cloud.ralsavia.core.storage.TagStorage
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RulesTest : BackendTest() {

    @Test
    fun errorAnswerBacksOffTheSyncTimeoutUpToItsCap() = runBlocking {
        local.consumerId = "unknown-consumer"
        // The 404 moves the 1,200,000 ms next timeout into syncTimeout and raises nextSyncTimeout
        // to MAX_SYNC_TIMEOUT. A second error then moves the cap into syncTimeout while the next
        // value stays capped.
        nextSyncTimeout = 1200000L

        val error = pushService.token(TOKEN).exceptionOrNull() as HttpException
        assertEquals(404, error.error.code)
        assertEquals(1200000L, syncTimeout)
        assertEquals(MAX_SYNC_TIMEOUT, nextSyncTimeout)

        pushService.token(TOKEN)
        assertEquals(MAX_SYNC_TIMEOUT, syncTimeout)
        assertEquals(MAX_SYNC_TIMEOUT, nextSyncTimeout)
    }

    @Test
    fun errorAnswerThatIsNoErrorBodyKeepsItsTextAndStatus() = runBlocking {
        // A separate server on a free loopback port answers every path with 502 and an 11-byte
        // plain-text body, which is not an Error JSON.
        val gateway = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        gateway.createContext("/") { exchange ->
            exchange.use { it.sendResponseHeaders(502, 11); it.responseBody.write("Bad gateway".toByteArray()) }
        }
        gateway.start()
        // Delegates everything to connector except the endpoint.
        val throughGateway = object : SDKConnector by connector {
            override val APIEndpoint = "http://127.0.0.1:${gateway.address.port}"
        }

        val error = (PushService(throughGateway).init(TOKEN).exceptionOrNull() as HttpException).error
        gateway.stop(0)

        // The raw text becomes the single error message, the status becomes the code, and there is
        // no data.
        assertEquals(listOf("Bad gateway"), error.errors)
        assertEquals(502, error.code)
        assertNull(error.data)
    }

    @Test
    fun whatIsQueuedWhileARequestRunsStaysQueued() = runBlocking {
        val consumer = knownConsumer()
        local.environment = Environment(emptyList())
        local.tagsToBeSent = setOf(CoreTag("color", "red"), CoreTag("shoe", "42"))
        local.tagsToBeDeleted = setOf("old")
        local.pendingReports = setOf(Report(ReportType.OPENED, "b-1"))
        val client = getClient(LIBRARY_VERSION, false, backend.url, LogLevel.NONE)
        val tagStorage = TagStorage(connector, client)
        val reportStorage = ReportStorage(connector, client)
        var posts = 0
        // Each request to these paths queues a new change after its answer arrives but before
        // synchronize reads it. The asserts then show which mid-request changes survive.
        client.plugin(HttpSend).intercept { request ->
            execute(request).also { call ->
                when (call.request.url.encodedPath) {
                    "/consumer/untag" -> tagStorage.remove("nickname")
                    "/v2/consumer/tag" -> tagStorage.add(CoreTag("size", "${++posts}"))
                    "/v2/consumer/reports" -> reportStorage.add(Report(ReportType.DELIVERED, "b-2"))
                }
            }
        }

        tagStorage.synchronize() // "shoe" is rejected
        // Color is stored, the rejected shoe is dropped and old is deleted. The size tag and the
        // nickname removal, both queued mid-request, stay queued.
        assertEquals(setOf(CoreTag("color", "red")), local.tags)
        assertEquals(setOf(CoreTag("size", "1")), local.tagsToBeSent)
        assertEquals(setOf("nickname"), local.tagsToBeDeleted)

        // The second run stores size 1, and size 2, queued during that post, takes its place.
        tagStorage.synchronize()
        assertEquals(setOf(CoreTag("color", "red"), CoreTag("size", "1")), local.tags)
        assertEquals(setOf(CoreTag("size", "2")), local.tagsToBeSent)

        // Only the report pending before the post is cleared; the one added during it stays
        // pending.
        reportStorage.synchronize()
        assertEquals(listOf(Report(ReportType.OPENED, "b-1")), consumer.reports)
        assertEquals(setOf(Report(ReportType.DELIVERED, "b-2")), local.pendingReports)
    }

    @Test
    fun reportMigrationDropsBlankTypesAndKeepsWhatItReadBeforeAnUnknownOne() {
        // The blank type is skipped, and the unknown SEEN type stops migration with an exception.
        // The DELIVERED report read before it is kept, and OPENED is never read.
        local.putString(
            REPORTS_KEY,
            """[{"type":"DELIVERED","batchId":"b-1"},{"type":" "},{"type":"SEEN"},{"type":"OPENED"}]""",
        )

        assertThrows(InvalidMigrationStructureException::class.java) {
            Migration1To2(connector).migrateReports(REPORTS_KEY)
        }
        assertEquals(setOf(Report(ReportType.DELIVERED, "b-1")), local.pendingReports)
    }

    @Test
    fun optOutAndPermissionMigrationTakeOnlyExactValues() {
        val migration = Migration1To2(connector)
        // A string "yes" is refused for the boolean field. Permission takes "DENIED", but
        // lower-case "granted" is refused.
        local.putString(OPT_OUT_KEY, """{"enabled":"yes","state":"SENT"}""")
        local.putString(PERMISSION_KEY, "\"DENIED\"")

        assertThrows(InvalidMigrationStructureException::class.java) { migration.migrateOptOut(OPT_OUT_KEY) }
        migration.migratePermission(PERMISSION_KEY)
        assertEquals(PushPermission(false), local.permission)

        local.putString(PERMISSION_KEY, "\"granted\"")
        assertThrows(InvalidMigrationStructureException::class.java) { migration.migratePermission(PERMISSION_KEY) }
    }

    @Test
    fun unreadableStoredValuesReadAsEmptyAndNullDoesNotClear() {
        // Text that is not valid JSON reads as an empty tag set and a null opt-out. Assigning null
        // to consumerId leaves the stored id in place.
        local.putString(TAGS_KEY, "not json")
        local.putString(OPT_OUT_KEY, "{")
        local.consumerId = CONSUMER_ID
        local.consumerId = null

        assertTrue(local.tags.isEmpty())
        assertNull(local.optOut)
        assertEquals(CONSUMER_ID, local.consumerId)
    }
}
