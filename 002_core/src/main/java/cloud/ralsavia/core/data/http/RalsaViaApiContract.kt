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
    suspend fun register(consumer: Consumer): RegisterResult

    /**
     * Update push token for the consumer.
     */
    suspend fun updatePushToken(token: String): HttpResponse

    /**
     * Delete consumer from remote.
     */
    suspend fun deleteConsumer(): HttpResponse

    /**
     * Executes pairing with a test device.
     */
    suspend fun pairDevice(testDevice: TestDevice): HttpResponse

    /**
     * Post tags to remote.
     */
    suspend fun postTag(tags: Collection<CoreTag>): HttpResponse

    /**
     * Delete tags in remote.
     */
    suspend fun deleteTag(tags: Collection<String>): HttpResponse

    /**
     * Post push report.
     */
    suspend fun report(reports: Collection<Report>): HttpResponse

    /**
     * Post optout for current consumer.
     */
    suspend fun optOut(): HttpResponse

    /**
     * Post optin for current consumer.
     */
    suspend fun optIn(): HttpResponse

    /**
     * Post permission for current consumer.
     */
    suspend fun permission(pushPermission: Boolean): HttpResponse

    /**
     * Request environment from remote.
     */
    suspend fun environment(): Environment

    /**
     * Request consumer configuration from remote.
     */
    suspend fun consumerConfiguration(): ConsumerConfiguration
}
