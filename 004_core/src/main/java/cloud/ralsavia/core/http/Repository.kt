/*
 * Sends the SDK's consumer calls (registration, push token, pairing, tags, reports, opt-out,
 * opt-in, permission and config) through one Ktor client. Each call is built from a typed resource
 * with a JSON content type, and all but registration carry an X-Consumer-Id header. Every call
 * first gets its client from getHttpClient, which attaches two hooks to any client it has not
 * hooked yet. One hook blocks outgoing requests while the stored opt-out setting is active, and
 * the other resends the stored push token when a response reports a broken token. Both hooks read
 * their state only from KMMPreference.
 */
package cloud.ralsavia.core.http

import cloud.ralsavia.core.exceptions.OptOutException
import cloud.ralsavia.core.model.Consumer
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.model.Report
import cloud.ralsavia.core.model.TestDevice
import cloud.ralsavia.core.model.Token
import cloud.ralsavia.core.model.enums.OptOutState
import cloud.ralsavia.core.model.enums.Permission
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.resources.ConsumerConfig
import cloud.ralsavia.core.resources.ConsumerResource
import cloud.ralsavia.core.resources.DeleteConsumer
import cloud.ralsavia.core.resources.DeleteTag
import cloud.ralsavia.core.resources.OptIn
import cloud.ralsavia.core.resources.OptOut
import cloud.ralsavia.core.resources.Pairing
import cloud.ralsavia.core.resources.PostTag
import cloud.ralsavia.core.resources.SendReport
import cloud.ralsavia.core.resources.TokenResource

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.post
import io.ktor.client.plugins.resources.put
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString

import org.lighthousegames.logging.logging

/**
 * Only kmmPreference is used directly; the other constructor values reach getClient only when no
 * customHttpClient is set.
 */
internal class Repository(
    private val kmmPreference: KMMPreference,
    private var showDebugInfo: Boolean = false,
    private var sdkVersion: String = "empty",
    private var endpoint: String? = null
) : RalsaViaAPI {

    private val logging = logging()

    /**
     * May be assigned at any time; the next call uses it and hooks it, because getHttpClient
     * compares it by identity with the last hooked client.
     */
    var customHttpClient: HttpClient? = null

    /**
     * Remembers the last hooked client, so that reusing the same instance does not add a second
     * copy of each interceptor.
     */
    private var interceptedClient: HttpClient? = null

    private fun getHttpClient(): HttpClient {
        // A customHttpClient, when set, replaces the default client, and these interceptors are
        // installed on it as well, once.
        val client = customHttpClient ?: getClient(sdkVersion, showDebugInfo, endpoint)
        // This is a reference comparison, so any new instance from getClient is hooked and then
        // becomes the remembered client.
        if (client !== interceptedClient) {
            interceptIfOptOut(client)
            updateTokenIfRequired(client)
            interceptedClient = client
        }
        return client
    }

    private fun interceptIfOptOut(client: HttpClient) {
        // Runs before the request is executed, so the OptOutException reaches the caller's suspend
        // call and no request is sent.
        client.plugin(HttpSend).intercept { request ->
            if (isOptOut()) {
                throw OptOutException()
            }
            execute(request)
        }
    }

    private fun updateTokenIfRequired(client: HttpClient) {
        // The interceptor suspends while the token is resent, so handling of the triggering
        // response waits for token() to finish. That token call uses this same client and passes
        // through this hook as well.
        client.receivePipeline.intercept(HttpReceivePipeline.After) { response ->
            if (response.headers.contains("X-Token-State", "BROKEN_TOKEN")) {
                logging.i { "received BROKEN_TOKEN -> sending new push token" }
                sendPushToken()
            }
        }
    }

    private suspend fun sendPushToken() {
        // Nothing is sent unless both the consumer id and the push token are stored; if either is
        // missing, this does nothing.
        kmmPreference.getString("consumer_id_key")?.let { consumerId ->
            kmmPreference.getString("consumer_push_token_key")?.let {
                token(consumerId, it)
            }
        }
    }

    /**
     * This is the only call without X-Consumer-Id; the license key goes into the resource instead.
     */
    override suspend fun register(
        consumer: Consumer,
        licenseKey: String,
    ): HttpResponse = getHttpClient()
        .put(ConsumerResource(licenseKey)) {
            contentType(ContentType.Application.Json)
            setBody(consumer)
        }

    /**
     * The broken-token hook also calls this to resend the stored token.
     */
    override suspend fun token(consumerId: String, token: String) = getHttpClient()
        .patch(TokenResource()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
            setBody(Token(token))
        }

    override suspend fun deleteConsumer(consumerId: String) = getHttpClient()
        .delete(DeleteConsumer()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
        }

    override suspend fun pairDevice(consumerId: String, testDevice: TestDevice) = getHttpClient()
        .post(Pairing()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
            setBody(testDevice)
        }

    override suspend fun postTag(consumerId: String, tags: List<ConsumerTag>) = getHttpClient()
        .post(PostTag()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
            setBody(tags)
        }

    override suspend fun deleteTag(consumerId: String, tags: List<ConsumerTag>) = getHttpClient()
        .delete(DeleteTag()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
            setBody(tags)
        }

    override suspend fun report(consumerId: String, reports: List<Report>) = getHttpClient()
        .post(SendReport()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
            setBody(reports)
        }

    /**
     * This call passes through the opt-out hook too, so it goes out only while isOptOut returns
     * false, for example while the stored opt-out is pending submission.
     */
    override suspend fun optOut(consumerId: String) = getHttpClient()
        .patch(OptOut()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
        }

    override suspend fun optIn(consumerId: String) = getHttpClient()
        .patch(OptIn()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
        }

    override suspend fun permission(consumerId: String, permission: Permission) = getHttpClient()
        .patch(cloud.ralsavia.core.resources.Permission()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
            setBody(permission)
        }

    override suspend fun consumerConfig(consumerId: String) = getHttpClient()
        .get(ConsumerConfig()) {
            contentType(ContentType.Application.Json)
            header("X-Consumer-Id", consumerId)
        }

    private fun isOptOut(): Boolean {
        // With no stored value, the consumer counts as not opted out and requests are sent.
        val optOutString: String = kmmPreference.getString("opt_out") ?: return false
        // Example: state PENDING_SUBMITTED with enabled true gives false, so requests pass. Any
        // other state with enabled true gives true, and the send hook throws.
        val optOut: cloud.ralsavia.core.model.OptOut = jsonIgnoreUnknown.decodeFromString(optOutString)
        // While the opt-out is still pending submission, requests keep going through
        return if (optOut.state == OptOutState.PENDING_SUBMITTED) false else optOut.enabled
    }
}
