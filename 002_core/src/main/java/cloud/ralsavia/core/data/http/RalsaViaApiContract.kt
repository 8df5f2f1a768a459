package cloud.ralsavia.core.data.http

import cloud.ralsavia.core.data.model.Consumer
import cloud.ralsavia.core.data.model.ConsumerConfiguration
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.Environment
import cloud.ralsavia.core.data.model.RegisterResult
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.TestDevice
import io.ktor.client.statement.HttpResponse

/**
 * Contract to collect all the endpoints of the remote API.
 */
interface RalsaViaApiContract {

    /**
     * Register current consumer.
     */
    suspend fun register(consumer: Consumer, licenseKey: String): RegisterResult

    /**
     * Update push token for the consumer.
     */
    suspend fun updatePushToken(consumerId: String, token: String): HttpResponse

    /**
     * Delete consumer from remote.
     */
    suspend fun deleteConsumer(consumerId: String): HttpResponse

    /**
     * Executes pairing with a test device.
     */
    suspend fun pairDevice(consumerId: String, testDevice: TestDevice): HttpResponse

    /**
     * Post tags to remote.
     */
    suspend fun postTag(consumerId: String, tags: Collection<CoreTag>): HttpResponse

    /**
     * Delete tags in remote.
     */
    suspend fun deleteTag(consumerId: String, tags: Collection<String>): HttpResponse

    /**
     * Post push report.
     */
    suspend fun report(consumerId: String, reports: Collection<Report>): HttpResponse

    /**
     * Post optout for current consumer.
     */
    suspend fun optOut(consumerId: String): HttpResponse

    /**
     * Post optin for current consumer.
     */
    suspend fun optIn(consumerId: String): HttpResponse

    /**
     * Post permission for current consumer.
     */
    suspend fun permission(consumerId: String, pushPermission: Boolean): HttpResponse

    /**
     * Request environment from remote.
     */
    suspend fun environment(consumerId: String, licenseKey: String): Environment

    /**
     * Request consumer configuration from remote.
     */
    suspend fun consumerConfiguration(consumerId: String): ConsumerConfiguration
}
