package cloud.ralsavia.core.http

import cloud.ralsavia.core.model.Consumer
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.Report
import cloud.ralsavia.core.model.TestDevice
import cloud.ralsavia.core.model.enums.Permission
import io.ktor.client.statement.HttpResponse

/**
 * Every call returns the raw response; status checking is left to the client's response exception
 * handler.
 */
interface RalsaViaAPI {

    /** Registers a consumer with the license key */
    suspend fun register(consumer: Consumer, licenseKey: String): HttpResponse

    /** Attaches a push token to the consumer */
    suspend fun token(consumerId: String, token: String): HttpResponse

    /** Deletes the consumer */
    suspend fun deleteConsumer(consumerId: String): HttpResponse

    /** Pairs a test device with the consumer */
    suspend fun pairDevice(consumerId: String, testDevice: TestDevice): HttpResponse

    /** Adds tags to the consumer */
    suspend fun postTag(consumerId: String, tags: List<ConsumerTag>): HttpResponse

    /** Removes tags from the consumer */
    suspend fun deleteTag(consumerId: String, tags: List<ConsumerTag>): HttpResponse

    /** Sends reports */
    suspend fun report(consumerId: String, reports: List<Report>): HttpResponse

    /** Opts the consumer out */
    suspend fun optOut(consumerId: String): HttpResponse

    /** Opts the consumer in */
    suspend fun optIn(consumerId: String): HttpResponse

    /** Updates the push permission status */
    suspend fun permission(consumerId: String, permission: Permission): HttpResponse

    /** Fetches the consumer configuration */
    suspend fun consumerConfig(consumerId: String): HttpResponse
}
