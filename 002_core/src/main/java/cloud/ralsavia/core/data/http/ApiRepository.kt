/*
 * Ktor-backed implementation of the API contract: each suspend method issues one request against a
 * typed resource, marks it as JSON, usually adds the consumer-id header, and returns either the
 * raw HttpResponse or a deserialized body. When no client is supplied, one is built from the
 * connector's version, debug flag, endpoint and log level, and two plugins are installed on it.
 * One plugin reads the stored opt-out flag and the other re-sends the stored push token.
 * Opt-in/opt-out and permission calls choose between two resources based on a boolean.
 */
package cloud.ralsavia.core.data.http

import cloud.ralsavia.core.API
import cloud.ralsavia.core.EZLog
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.plugins.interceptIfOptOut
import cloud.ralsavia.core.data.http.plugins.updateTokenIfRequired
import cloud.ralsavia.core.data.model.Consumer
import cloud.ralsavia.core.data.model.ConsumerConfiguration
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.Environment
import cloud.ralsavia.core.data.model.RegisterResult
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.TestDevice
import cloud.ralsavia.core.data.model.Token
import cloud.ralsavia.core.extension.notNull
import cloud.ralsavia.core.resources.ConsumerConfigurationResource
import cloud.ralsavia.core.resources.ConsumerResource
import cloud.ralsavia.core.resources.DeleteConsumer
import cloud.ralsavia.core.resources.DeleteTag
import cloud.ralsavia.core.resources.EnvironmentResource
import cloud.ralsavia.core.resources.OptIn
import cloud.ralsavia.core.resources.OptOut
import cloud.ralsavia.core.resources.Pairing
import cloud.ralsavia.core.resources.PermissionDenied
import cloud.ralsavia.core.resources.PermissionGranted
import cloud.ralsavia.core.resources.PostTag
import cloud.ralsavia.core.resources.SendReport
import cloud.ralsavia.core.resources.TokenResource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.post
import io.ktor.client.plugins.resources.put
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class ApiRepository(private val sdkConnector: SDKConnector, customHttpClient: HttpClient?) : RalsaViaApiContract {

    /**
     * Shares the connector's local storage; the plugin lambdas and sendPushToken read it each time
     * they run, not once at construction.
     */
    private val localRepository = LocalRepository(sdkConnector.localStorage)
    /**
     * A supplied client is used unchanged, so the opt-out and token-refresh plugins are installed
     * only on the client built here.
     */
    private val httpClient: HttpClient = customHttpClient ?: initHttpClient()
    private val logging = EZLog("ApiRepository", sdkConnector.logLevel)

    /**
     * The license key travels inside the resource rather than a header, and no consumer-id header
     * is sent; the reply body is deserialized into RegisterResult.
     */
    override suspend fun register(consumer: Consumer, licenseKey: String): RegisterResult {
        return httpClient.put(ConsumerResource(licenseKey)) {
            contentType(ContentType.Application.Json)
            setBody(consumer)
        }.body()
    }

    /**
     * Also called from sendPushToken when the server reports a broken token, so it runs both on
     * caller demand and from inside the client's plugin.
     */
    override suspend fun updatePushToken(consumerId: String, token: String) =
        httpClient.patch(TokenResource()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
            setBody(Token(token))
        }

    override suspend fun deleteConsumer(consumerId: String) =
        httpClient.delete(DeleteConsumer()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
        }

    /**
     * Delegates with status false, which sends the PATCH to OptIn.
     */
    override suspend fun optIn(consumerId: String) = optOut(consumerId, false)

    /**
     * Delegates with status true, which sends the PATCH to OptOut.
     */
    override suspend fun optOut(consumerId: String) = optOut(consumerId, true)

    override suspend fun pairDevice(consumerId: String, testDevice: TestDevice) =
        httpClient.post(Pairing()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
            setBody(testDevice)
        }

    override suspend fun postTag(consumerId: String, tags: Collection<CoreTag>): HttpResponse =
        httpClient.post(PostTag()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
            setBody(tags)
        }

    /**
     * Sends a DELETE that carries a JSON body holding the tag names to remove.
     */
    override suspend fun deleteTag(consumerId: String, tags: Collection<String>): HttpResponse =
        httpClient.delete(DeleteTag()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
            setBody(tags)
        }

    override suspend fun report(consumerId: String, reports: Collection<Report>) =
        httpClient.post(SendReport()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
            setBody(reports)
        }

    /**
     * true sends a PATCH to PermissionGranted and false sends one to PermissionDenied; neither
     * carries a body.
     */
    override suspend fun permission(consumerId: String, pushPermission: Boolean) =
        if (pushPermission) httpClient.patch(PermissionGranted()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
        } else {
            httpClient.patch(PermissionDenied()) {
                contentType(ContentType.Application.Json)
                header(API.Header.CONSUMER_ID, consumerId)
            }
        }

    /**
     * The license key goes into the resource path; this request sets no consumer-id header, and
     * the body is deserialized into Environment.
     */
    override suspend fun environment(consumerId: String, licenseKey: String): Environment =
        httpClient.get(EnvironmentResource(licenseKey)) {
            contentType(ContentType.Application.Json)
        }.body()

    override suspend fun consumerConfiguration(consumerId: String): ConsumerConfiguration =
        httpClient.get(ConsumerConfigurationResource()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
        }.body()

    private fun initHttpClient(): HttpClient {
        val client = getClient(sdkConnector.SDKVersion, sdkConnector.isDebugEnabled, sdkConnector.APIEndpoint, sdkConnector.logLevel)
        // The plugin is given a lambda rather than a value, so the current flag is read on each
        // check; a missing opt-out record counts as not opted out.
        client.interceptIfOptOut { localRepository.optOut?.enabled ?: false }
        // Re-sends the stored push token when the server reports it as broken
        client.updateTokenIfRequired {
            // The token is re-sent before the log line is written, so the log entry appears only
            // after updatePushToken returns.
            sendPushToken()
            logging.i("received BROKEN_TOKEN -> sending new push token")
        }
        return client
    }

    private suspend fun sendPushToken() {
        // Reads the consumer id and push token from local storage and hands them to notNull, whose
        // block re-sends the token through updatePushToken.
        notNull(localRepository.consumerId, localRepository.pushToken) { consumerId, pushToken ->
            updatePushToken(consumerId, pushToken)
        }
    }

    /**
     * status true maps to OptOut and false maps to OptIn; both are bodiless PATCH requests
     * carrying the consumer-id header.
     */
    private suspend fun optOut(consumerId: String, status: Boolean) =
        if (status) httpClient.patch(OptOut()) {
            contentType(ContentType.Application.Json)
            header(API.Header.CONSUMER_ID, consumerId)
        } else {
            httpClient.patch(OptIn()) {
                contentType(ContentType.Application.Json)
                header(API.Header.CONSUMER_ID, consumerId)
            }
        }
}
