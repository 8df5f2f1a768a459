/*
 * Upgrades locally stored data from the version-1 layout to version 2: tags, pending tags,
 * opt-out, push permission and reports. Each step reads a raw string from localRepository, parses
 * and checks it, then writes it back re-encoded with the version-2 serializers. migrate runs the
 * steps in a fixed order inside one try block, so the first exception skips every later step,
 * including removing the consumer configuration. On failure, repairAfterFailedMigration fetches
 * the consumer configuration from apiRepository on the IO dispatcher and overwrites tags, opt-out
 * and permission with whatever the server returned.
 */
package cloud.ralsavia.core.migration

import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.http.Result
import cloud.ralsavia.core.data.model.ConsumerConfiguration
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.data.model.OptOut
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.ReportType
import cloud.ralsavia.core.data.model.enums.OptOutState
import cloud.ralsavia.core.data.model.enums.PushPermission
import cloud.ralsavia.core.exceptions.ConnectionException
import cloud.ralsavia.core.exceptions.HttpException
import cloud.ralsavia.core.exceptions.InvalidMigrationStructureException
import cloud.ralsavia.core.extension.fromJson
import cloud.ralsavia.core.extension.jsonIgnoreUnknown
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Suppress("detekt:MagicNumber")
internal class Migration1To2(sdkConnector: SDKConnector, customHttpClient: HttpClient? = null) : BaseMigration(sdkConnector, customHttpClient) {

    /**
     * Writes made by steps that finished before a failure stay in place; repair only overwrites
     * the keys for which the server returned a value.
     */
    override suspend fun migrate() {
        logging.i("migrate version 1 to 2 starting")

        try {
            migrateTags(NEW_MIGRATION_PENDING_TAG_KEY)
            migrateTags(NEW_MIGRATION_TAG_KEY)
    
            migrateOptOut(NEW_MIGRATION_OPT_OUT_KEY)
    
            migratePermission(NEW_MIGRATION_PERMISSION_KEY)
    
            migrateReports(NEW_MIGRATION_REPORT_KEY)
    
            removeConsumerConfig()
        }
        catch (e:Exception) {
            repairAfterFailedMigration()
        }
        logging.i("migrate version 1 to 2 done")
    }

    internal fun migrateTags(targetLocation: String) {
        // When the key holds no string, getString yields null and this step does nothing, so
        // absent data never fails the migration.
        localRepository.getString(targetLocation)?.let { savedTags ->

            val migrationTags = savedTags.fromJson<JsonArray>()

            // A set, so entries that are equal under CoreTag's equality are stored only once.
            val coreTags = mutableSetOf<CoreTag>()

            migrationTags?.forEach{ tagObject ->
                val jobj = tagObject.jsonObject
                // Using jsonObject or jsonPrimitive on an element of the wrong kind throws, and
                // migrate's catch handles it like any other invalid structure.
                val key = jobj["key"]?.jsonPrimitive?.content
                val value = jobj["value"]?.jsonPrimitive?.content
                val ttl = jobj["ttl"]?.jsonPrimitive?.content

                // One tag with a blank or missing key or value rejects the whole list; ttl may be
                // absent and is passed on as null.
                if (key.isNullOrBlank() || value.isNullOrBlank())
                    throw InvalidMigrationStructureException("Failed to extract tag data")

                coreTags.add(
                    CoreTag(
                        key = key,
                        value = value,
                        ttl = ttl,
                    )
                )
            } ?: throw InvalidMigrationStructureException("Failed to extract tags data")

            // Only the two tag keys are handled, and each is written back under the same key it
            // was read from. Any other targetLocation parses the data but stores nothing.
            when(targetLocation) {
                NEW_MIGRATION_TAG_KEY -> {
                    localRepository.putString(
                        NEW_MIGRATION_TAG_KEY, jsonIgnoreUnknown.encodeToString(SetSerializer(CoreTag.serializer()), coreTags)
                    )
                }
                NEW_MIGRATION_PENDING_TAG_KEY -> {
                    localRepository.putString(
                        NEW_MIGRATION_PENDING_TAG_KEY, jsonIgnoreUnknown.encodeToString(SetSerializer(CoreTag.serializer()), coreTags)
                    )
                }
            }
        }
    }

    internal fun migrateOptOut(targetLocation: String) {
        localRepository.getString(targetLocation)?.let { savedOptOut ->

            val migrationOptOut = savedOptOut.fromJson<JsonObject>()

            // toBooleanStrictOrNull accepts only the exact strings "true" and "false", so "TRUE"
            // or "1" gives null and the step fails.
            val enabled = migrationOptOut?.get("enabled")?.jsonPrimitive?.content?.toBooleanStrictOrNull()
            val state = migrationOptOut?.get("state")?.jsonPrimitive?.content
            val stateEnum: OptOutState? = state?.let {
                // Matches the enum constant name exactly and is case-sensitive.
                OptOutState.entries.find{ it.name == state }
            }

            if (enabled == null || stateEnum == null)
                throw InvalidMigrationStructureException("Failed to extract opt-out data")

            localRepository.putString(NEW_MIGRATION_OPT_OUT_KEY, jsonIgnoreUnknown.encodeToString(OptOut.serializer(),
                OptOut(
                    enabled = enabled,
                    state = stateEnum,
                )))
        }
    }

    internal fun migratePermission(targetLocation: String) {
        localRepository.getString(targetLocation)?.let { permissionInString ->

            val permissionName = permissionInString.removeSurrounding("\"")

            when(permissionName) {
                "GRANTED" -> localRepository.putString(NEW_MIGRATION_PERMISSION_KEY,
                    jsonIgnoreUnknown.encodeToString(PushPermission.serializer(), PushPermission(true)))
                "DENIED" -> localRepository.putString(NEW_MIGRATION_PERMISSION_KEY,
                    jsonIgnoreUnknown.encodeToString(PushPermission.serializer(), PushPermission(false)))
                else -> throw InvalidMigrationStructureException("Failed to extract permission data")
            }
        }
    }

    internal fun migrateReports(targetLocation: String) {
        localRepository.getString(targetLocation)?.let { savedReports ->
            val migrationReports = savedReports.fromJson<JsonArray>()

            val reports = mutableSetOf<Report>()

            // The finally block stores whatever was collected even when an exception is thrown.
            // For example, if the second entry's type matches no ReportType name, the set holding
            // the first report is written and the exception then reaches migrate.
            try {
                migrationReports?.forEach { reportObject ->
                    val jobj = reportObject.jsonObject
                    val type = jobj["type"]?.jsonPrimitive?.content
                    val batchId = jobj["batchId"]?.jsonPrimitive?.content

                    // Unlike tags, an entry with a blank or missing type is skipped rather than
                    // failing the migration; batchId may be null.
                    if (type.isNullOrBlank())
                        return@forEach

                    val typeEnum = ReportType.entries.find { it.name == type }
                        ?: throw InvalidMigrationStructureException("Failed to extract Reports data")

                    reports.add(
                        Report(
                            type = typeEnum,
                            batchId = batchId,
                        )
                    )

                } ?: throw InvalidMigrationStructureException("Failed to extract Reports data")
            } finally {
                localRepository.putString(NEW_MIGRATION_REPORT_KEY, jsonIgnoreUnknown.encodeToString(SetSerializer(Report.serializer()), reports))
            }
        }
    }

    private fun removeConsumerConfig() {
        localRepository.removeConsumerConfig()
    }

    /** this function attempts to overwrite the saved data wit data from the api in case the migration fails */
    internal suspend fun repairAfterFailedMigration() {
        // Any failure, including a missing consumer id, makes getOrNull return null, so nothing is
        // overwritten.
        val result = fetchConsumerConfiguration()
        // set saved tags to server tags
        result.getOrNull()?.coreTags?.let {
            // Lists and sets both encode as a JSON array, so the stored text has the same shape as
            // the one migrateTags writes.
            localRepository.putString(CURRENT_MIGRATION_TAG_KEY, jsonIgnoreUnknown.encodeToString(ListSerializer(CoreTag.serializer()), it))
        }
        // set opt out
        result.getOrNull()?.optOut?.let {
            // Stores hand-built JSON with keys "e" and "s", where the state is always SENT and the
            // flag is the optOut value interpolated through its string form.
            localRepository.putString(CURRENT_MIGRATION_OPT_OUT_KEY, "{\"e\":${it},\"s\":\"SENT\"}")
        }
        // set permission
        result.getOrNull()?.permission?.let {
            // Stores the server's permission value, interpolated as text, under a single "granted"
            // key.
            localRepository.putString(CURRENT_MIGRATION_PERMISSION_KEY, "{\"granted\":${it}}")
        }
    }

    @Suppress("NestedBlockDepth")
    private suspend fun fetchConsumerConfiguration(): Result<ConsumerConfiguration> {
        return withContext(Dispatchers.IO) {
            val consumerId = localRepository.consumerId
                ?: return@withContext Result.failure(RuntimeException("consumer id not found"))
            try {
                return@withContext Result.success(apiRepository.consumerConfiguration(consumerId))
            } catch (e: HttpException) {
                return@withContext Result.failure(e)
            } catch (e: Exception) {
                return@withContext Result.failure(ConnectionException(e.message))
            }
        }
    }

    /**
     * Each CURRENT constant holds the same string as its NEW counterpart, so the migration reads
     * and writes every item under one key.
     */
    companion object {
        const val CURRENT_MIGRATION_TAG_KEY = "push_tags_key"
        const val CURRENT_MIGRATION_PENDING_TAG_KEY = "waiting_tags"
        const val CURRENT_MIGRATION_OPT_OUT_KEY = "opt_out"
        const val CURRENT_MIGRATION_PERMISSION_KEY = "permission_key"
        const val CURRENT_MIGRATION_REPORT_KEY = "reports_key"

        const val NEW_MIGRATION_TAG_KEY = "push_tags_key"
        const val NEW_MIGRATION_PENDING_TAG_KEY = "waiting_tags"
        const val NEW_MIGRATION_OPT_OUT_KEY = "opt_out"
        const val NEW_MIGRATION_PERMISSION_KEY = "permission_key"
        const val NEW_MIGRATION_REPORT_KEY = "reports_key"
    }

}
