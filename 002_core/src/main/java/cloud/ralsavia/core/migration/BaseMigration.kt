/*
 * Base for one migration step: subclasses implement migrate() and use the API, logging and local
 * storage helpers built from the same SDKConnector.
 */
package cloud.ralsavia.core.migration

import cloud.ralsavia.core.EZLog
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.LocalRepository
import cloud.ralsavia.core.data.http.ApiRepository

import io.ktor.client.HttpClient

internal abstract class BaseMigration(
    sdkConnector: SDKConnector,
    private var customHttpClient: HttpClient? = null,
) {
    /**
     * Built on first use, so a step that never calls the API creates no ApiRepository;
     * customHttpClient is passed through as given.
     */
    internal val apiRepository: ApiRepository by lazy { ApiRepository(sdkConnector, customHttpClient) }
    internal val logging: EZLog by lazy { EZLog("BaseMigration", sdkConnector.logLevel) }

    internal val localRepository = LocalRepository(sdkConnector.localStorage)

    abstract suspend fun migrate()
}
