/*
 * Queues reports as a JSON list in KMMPreference and posts them one by one to the SendReport
 * resource, with the stored consumer id as a header. Both report and synchronize read the stored
 * queue and send it along with any new reports. They then store back only those that got a
 * non-success status or were not reached before an exception.
 */
package cloud.ralsavia.core

import cloud.ralsavia.core.http.getClient
import cloud.ralsavia.core.model.Report
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.resources.SendReport
import io.ktor.client.HttpClient
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.lighthousegames.logging.logging

public class ReportStorage {

    private val kmmPreference: KMMPreference
    private val showDebugInfo: Boolean
    private val sdkVersion: String
    private val endpoint: String?
    private var customHttpClient: HttpClient? = null
    /**
     * Lazy so that the secondary constructor can set customHttpClient after delegating; the client
     * is chosen on the first request, not at construction.
     */
    private val httpClient: HttpClient by lazy {
        customHttpClient ?: getClient(
            sdkVersion,
            showDebugInfo,
            endpoint
        )
    }

    public constructor(kmmPreference: KMMPreference, customHttpClient: HttpClient) : this(kmmPreference) {
        this.customHttpClient = customHttpClient
    }

    internal constructor(
        kmmPreference: KMMPreference,
        showDebugInfo: Boolean = false,
        sdkVersion: String = "empty",
        endpoint: String? = null
    ) {
        this.kmmPreference = kmmPreference
        this.showDebugInfo = showDebugInfo
        this.sdkVersion = sdkVersion
        this.endpoint = endpoint
    }

    private val consumerId: String?
        get() = kmmPreference.getString("consumer_id_key")

    public suspend fun synchronize() {
        var toSendCount = 0

        getPendingReports().takeIf { it.isNotEmpty() }?.let { reports ->
            toSendCount = reports.size
            sendReports(reports)
        }

        if (showDebugInfo) {
            logging.i { "Sync: $toSendCount reports to send" }
        }
    }

    public suspend fun report(report: Report) = report(listOf(report))

    /**
     * Stored reports go first, so new ones are sent after older pending ones and join the queue if
     * they fail.
     */
    public suspend fun report(reports: List<Report>) {
        val itemList = getPendingReports().toMutableList()
        itemList.addAll(reports)
        sendReports(itemList)
    }

    private suspend fun sendReports(
        pendingReports: List<Report>
    ) {
        // Without a stored consumer id, this returns before sending and leaves the stored queue
        // untouched.
        val consumerId = consumerId ?: return
        val responsesToRetry = mutableListOf<Report>()
        val unsentReports = pendingReports.toMutableList()

        try {
            pendingReports.forEach { report ->
                val response = httpClient.post(SendReport()) {
                    contentType(ContentType.Application.Json)
                    header("X-Consumer-Id", consumerId)
                    setBody(report)
                }

                if (!response.status.isSuccess()) {
                    responsesToRetry.add(report)
                }
                unsentReports.remove(report)
            }

            // Replaces the whole stored queue, so it becomes empty when every post succeeded.
            updatePendingReports(responsesToRetry)
        } catch (e: Exception) {
            // For three reports where the second gets a non-success status and the third throws,
            // retry holds the second and unsent the third, so both are stored.
            logging.e { e }
            // The failed report and those not yet tried are kept with the ones to retry.
            updatePendingReports(responsesToRetry + unsentReports)
        }
    }

    internal fun getPendingReports(): List<Report> {
        // A missing key counts as an empty queue; a stored string that isn't a valid list makes
        // decoding throw.
        val reports = kmmPreference.getString("reports_key") ?: "[]"
        return Json.decodeFromString(ListSerializer(Report.serializer()), reports)
    }

    private fun updatePendingReports(reports: List<Report>) {
        kmmPreference.put(
            "reports_key",
            Json.encodeToString(ListSerializer(Report.serializer()), reports)
        )
    }

    public companion object {
        private val logging = logging(ReportStorage::class.simpleName)
    }
}
