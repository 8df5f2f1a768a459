package cloud.ralsavia.core.migration

import cloud.ralsavia.core.EZLog
import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.LocalRepository

internal class StorageMigrations(sdkConnector: SDKConnector) {
    internal val logging = EZLog("StorageMigrations", sdkConnector.logLevel)

    companion object {
        private const val NEW_VERSION = 2
    }

    private val localRepository = LocalRepository(sdkConnector.localStorage)
    private val migrationSteps = mapOf<Int, BaseMigration>(
        2 to Migration1To2(sdkConnector)

    )

    suspend fun migrate()  {
        // The stored version is raised to NEW_VERSION before any step runs, so a failing step is
        // not retried on the next start.
        val currentVersion = localRepository.currentMigrationVersion
        val userId = localRepository.consumerId
        // If user does not have a userId, no need to run migrate!
        if (currentVersion < NEW_VERSION && userId != null) {
            // Execute the necessary migration steps
            localRepository.currentMigrationVersion = NEW_VERSION
            // Start from the next version after the current one
            for (version in (currentVersion + 1)..NEW_VERSION) {
                migrationSteps[version]?.migrate() ?: logging.i("No migration step found for version $version")
            }
        } else {
            logging.i("No migration necessary")
        }
    }
}
