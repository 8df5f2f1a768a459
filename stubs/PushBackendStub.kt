/*
 * Stand-in for the push backend, which can't be had here: a small HTTP server on loopback, written
 * from the SDK's own requests (resources/ and ApiRepository), holding its state in memory. Tests and
 * the example start it in their own JVM and point SDKConnector.APIEndpoint at [url].
 *
 * Registration and the environment request carry the licence key: they are the backend's licence
 * check, and this stand-in refuses them always. It knows only the consumers that a caller hands it
 * with [knowConsumer], as a backend knows devices registered before.
 */
package cloud.ralsavia.stubs

import cloud.ralsavia.core.data.http.TagResult
import cloud.ralsavia.core.data.http.TagValidateStatus
import cloud.ralsavia.core.data.model.ConsumerConfiguration
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.Error
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.TestDevice
import cloud.ralsavia.core.data.model.Token
import cloud.ralsavia.core.extension.jsonIgnoreUnknown
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * @param tagConfiguration the configured tag keys, each mapped to whether its value is sensitive
 */
class PushBackendStub(private val tagConfiguration: Map<String, Boolean>) : AutoCloseable {

    class Consumer(var token: String?) {
        var optOut = false
        var permission: Boolean? = null
        var testDevice: TestDevice? = null
        var brokenToken = false
        val tags = linkedMapOf<String, CoreTag>()
        val reports = mutableListOf<Report>()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Consumers by id. */
    val consumers = mutableMapOf<String, Consumer>()

    /** Every request received, as "METHOD /path". */
    val requests = mutableListOf<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun knowConsumer(id: String, token: String): Consumer = synchronized(this) { Consumer(token).also { consumers[id] = it } }

    /** Marks the consumer's token broken: every answer to it says so until the token is replaced. */
    fun breakToken(id: String) = synchronized(this) { consumers.getValue(id).brokenToken = true }

    override fun close() = server.stop(0)

    private class Answer(val status: Int, val body: String = "{}")

    private fun handle(exchange: HttpExchange) = exchange.use {
        val route = "${it.requestMethod} ${it.requestURI.path}"
        requests += route
        val consumerId = it.requestHeaders.getFirst("X-Consumer-Id")
        val answer = try {
            answer(route, consumerId, it.requestBody.readBytes().decodeToString())
        } catch (e: SerializationException) {
            errorAnswer(400, e.message)
        } catch (e: IllegalArgumentException) {
            errorAnswer(400, e.message)
        }
        if (consumers[consumerId]?.brokenToken == true) {
            it.responseHeaders.add("X-Token-State", "BROKEN_TOKEN")
        }
        it.responseHeaders.add("Content-Type", "application/json")
        val bytes = answer.body.encodeToByteArray()
        it.sendResponseHeaders(answer.status, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    private fun answer(route: String, consumerId: String?, body: String): Answer {
        if (route == "PUT /v2/consumer" || route == "GET /v2/consumer/environment") {
            return errorAnswer(403, "licence key refused")
        }
        val consumer = consumers[consumerId] ?: return errorAnswer(404, "consumer not found")
        when (route) {
            "PATCH /v2/consumer/token" -> {
                consumer.token = requireNotNull(jsonIgnoreUnknown.decodeFromString<Token>(body).token) { "token missing" }
                consumer.brokenToken = false
            }
            "DELETE /v2/consumer" -> consumers.remove(consumerId)
            "PATCH /consumer/opt-out" -> consumer.optOut = true
            "PATCH /consumer/opt-in" -> consumer.optOut = false
            "PATCH /v2/consumer/permission/grant" -> consumer.permission = true
            "PATCH /v2/consumer/permission/deny" -> consumer.permission = false
            "POST /test-device/pair" -> consumer.testDevice = jsonIgnoreUnknown.decodeFromString<TestDevice>(body)
            "POST /v2/consumer/reports" -> consumer.reports += jsonIgnoreUnknown.decodeFromString<List<Report>>(body)
            "POST /v2/consumer/tag" -> return storeTags(consumer, jsonIgnoreUnknown.decodeFromString(body))
            "DELETE /consumer/untag" -> jsonIgnoreUnknown.decodeFromString<List<String>>(body).forEach { consumer.tags.remove(it) }
            "GET /v2/consumer" -> return Answer(
                200,
                jsonIgnoreUnknown.encodeToString(ConsumerConfiguration(consumer.tags.values.toList(), consumer.optOut, consumer.permission)),
            )
            else -> return errorAnswer(404, "no route $route")
        }
        return Answer(200)
    }

    /** Stores the valid tags; answers 4010 with the failing ones, if any. */
    private fun storeTags(consumer: Consumer, tags: List<CoreTag>): Answer {
        val failing = tags.mapNotNull { tag ->
            val key = tag.key.orEmpty()
            val sensitive = tagConfiguration[key]
                ?: return@mapNotNull TagValidateStatus(key, TagResult.NOT_FOUND.code)
            if (sensitive && !HASH.matches(tag.value.orEmpty())) {
                return@mapNotNull TagValidateStatus(key, TagResult.MUST_BE_SENSITIVE.code)
            }
            consumer.tags[key] = tag
            null
        }
        return if (failing.isEmpty()) Answer(200) else errorAnswer(400, "invalid tags", TAG_VALIDATION_FAILED, jsonIgnoreUnknown.encodeToString(failing))
    }

    private fun errorAnswer(status: Int, message: String?, code: Int = status, data: String? = null) =
        Answer(status, jsonIgnoreUnknown.encodeToString(Error(data, listOf(message.orEmpty()), code, "$status")))

    private companion object {
        const val TAG_VALIDATION_FAILED = 4010
        val HASH = Regex("[0-9a-f]{32}")
    }
}
