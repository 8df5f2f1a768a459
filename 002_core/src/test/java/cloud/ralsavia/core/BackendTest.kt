package cloud.ralsavia.core

import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.stubs.PushBackendStub
import org.junit.After
import org.robolectric.RuntimeEnvironment

/**
 * A device with the SDK's storage over the application context and a backend stand-in on
 * loopback. Registration is refused by the stand-in's licence check, so tests that need a consumer
 * begin behind it with [knownConsumer].
 */
abstract class BackendTest {
    protected val backend = PushBackendStub(
        mapOf(
            DEFAULT_TAG_OS_VERSION to false, DEFAULT_TAG_MANUFACTURER to false,
            "color" to false, "size" to false, "email" to true, "phone" to true,
        ),
    )

    protected val connector = object : SDKConnector {
        override val licenseKey = LICENSE_KEY
        override val localStorage = KMMPreference(RuntimeEnvironment.getApplication())
        override val APIEndpoint = backend.url
    }

    protected val local = LocalRepository(connector.localStorage)

    protected val pushService = PushService(connector)

    @After
    fun stopBackend() = backend.close()

    /** The device holds the consumer's id and token in current storage, and the backend knows it. */
    protected fun knownConsumer(id: String = CONSUMER_ID, token: String = TOKEN): PushBackendStub.Consumer {
        local.consumerId = id
        local.pushToken = token
        // Storage written here is already in the current layout, so it is marked with version 2,
        // the version init leaves after migrating.
        local.currentMigrationVersion = 2
        return backend.knowConsumer(id, token)
    }

    companion object {
        const val LICENSE_KEY = "test-licence-key"
        const val CONSUMER_ID = "consumer-1"
        const val TOKEN = "token-1"
    }
}
