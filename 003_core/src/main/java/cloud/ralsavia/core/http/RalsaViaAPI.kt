/*
 * Declares the suspending HTTP calls for a consumer's registration, token, removal, test-device
 * pairing, tags, reports and consent state.
 */
package cloud.ralsavia.core.http

import cloud.ralsavia.core.model.Consumer
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.Report
import cloud.ralsavia.core.model.TestDevice
import cloud.ralsavia.core.model.enums.Permission
import io.ktor.client.statement.HttpResponse

/**
 * No call interprets its outcome: each returns the raw Ktor HttpResponse, so callers must check
 * status and read the body.
 */
interface RalsaViaAPI {
    /**
     * Only register takes the full consumer and a license key, while every other call names the
     * consumer by its id string.
     */
    suspend fun register(consumer: Consumer, licenseKey: String): HttpResponse
    suspend fun token(consumerId: String, token: String): HttpResponse
    suspend fun deleteConsumer(consumerId: String): HttpResponse
    suspend fun pairDevice(consumerId: String, testDevice: TestDevice): HttpResponse
    suspend fun postTag(consumerId: String, tags: List<ConsumerTag>): HttpResponse
    suspend fun deleteTag(consumerId: String, tags: List<ConsumerTag>): HttpResponse
    suspend fun report(consumerId: String, reports: List<Report>): HttpResponse
    suspend fun optOut(consumerId: String): HttpResponse
    suspend fun optIn(consumerId: String): HttpResponse
    suspend fun permission(consumerId: String, permission: Permission): HttpResponse
}
