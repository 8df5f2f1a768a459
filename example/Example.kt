/*
 * One short example of an app using the library, under Robolectric as the Android host. It starts
 * the backend stand-in from stubs/ on loopback, points its SDKConnector at it, initialises the SDK
 * with a push token and queues two tags. Run it with: mvn -q test -Dtest=Example
 */
package cloud.ralsavia.example

import cloud.ralsavia.core.PushService
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.preference.KMMPreference
import cloud.ralsavia.core.storage.TagStorage
import cloud.ralsavia.stubs.PushBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = runBlocking {
        PushBackendStub(mapOf("color" to false, "email" to true)).use { backend ->
            val connector = object : SDKConnector {
                override val licenseKey = "example-licence-key"
                override val localStorage = KMMPreference(RuntimeEnvironment.getApplication())
                override val APIEndpoint = backend.url
            }
            val pushService = PushService(connector)
            val tagStorage = TagStorage(connector)

            val result = pushService.init("example-push-token")
            println(
                result.getOrNull()?.let { "init: consumer $it" }
                    ?: result.exceptionOrNull().let { "init failed: ${it?.javaClass?.simpleName}: ${it?.message}" },
            )

            // Only color is queued; the empty nickname is skipped.
            tagStorage.add(listOf(CoreTag("color", "red"), CoreTag("nickname", "")))
            println("queued tags: ${tagStorage.getTagsToBeSent()}")
            println("opted out: ${pushService.isOptOut()}")
        }
    }
}
