/*
 * Keeps reports in a locally stored pending set and uploads them to the API server. add merges new
 * reports into that set, and synchronize sends the whole set when it is not empty. send needs a
 * stored consumer id, calls the API repository and, on success, removes only the reports it sent.
 * Failures come back as Result values instead of being thrown, and the pending set is left
 * unchanged.
 */
package cloud.ralsavia.core.storage

import cloud.ralsavia.core.EZLog
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.ApiRepository
import cloud.ralsavia.core.data.http.Response
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import io.ktor.client.HttpClient

internal class ReportStorage(
    private val sdkConnector: SDKConnector,
) : Storage()
{
    private var customHttpClient: HttpClient? = null

    private val localRepository = LocalRepository(sdkConnector.localStorage)

    /**
     * Lazy, so the client is read at first use, after the secondary constructor has assigned
     * customHttpClient; an eager initializer would always see null.
     */
    private val apiRepository: ApiRepository by lazy {
        ApiRepository(sdkConnector, customHttpClient)
    }

    private val logging = EZLog("ReportStorage", sdkConnector.logLevel)

    constructor(sdkConnector: SDKConnector, customHttpClient: HttpClient? = null) : this(sdkConnector) {
        this.customHttpClient = customHttpClient
    }

    /**
     * Synchronize the Report Storage
     */
    override suspend fun synchronize()
    {
        val localReports = localRepository.pendingReports
        if (localReports.isNotEmpty()) {
            if (sdkConnector.isDebugEnabled) {
                logging.i("Sync: ${localReports.size} reports to send")
            }
            send(localReports)
        }
    }

    /**
     * Add Report
     */
    suspend fun add(report: Report)
    {
        add(listOf(report))
    }

    suspend fun add(reports: List<Report>)
    {
        // A set, so a report equal to one already pending is stored once.
        val storedReports: MutableSet<Report> = localRepository.pendingReports.toMutableSet()
        // With nothing new and nothing stored there is nothing to write.
        if (reports.isEmpty() && storedReports.isEmpty()) return
        storedReports.addAll(reports)
        if (sdkConnector.isDebugEnabled) logging.i("Add Report(s): $reports")
        localRepository.pendingReports = storedReports
    }

    /**
     * Send pending reports to the API server and clear them on success
     */
    private suspend fun send(reports: Collection<Report>): Result<Response> {
        // Without a consumer id nothing is sent and every report stays pending.
        val consumerId = localRepository.consumerId ?:
        return Result.failure(RuntimeException("consumer id not found"))
        try {
            apiRepository.report(consumerId, reports)
            // Only the sent reports are cleared, so a report added while the request is running
            // stays pending.
            localRepository.pendingReports = localRepository.pendingReports - reports.toSet()
            return Result.success(Response.EMPTY)
        } catch (err: HttpException) {
            return Result.failure(err)
        } catch (err: Exception) {
            // Non-HTTP errors are wrapped as ConnectionException, keeping only their message.
            return Result.failure(ConnectionException(err.message))
        }
    }
}
