package cloud.ralsavia.core.exceptions

/**
 * Stored data of an older version does not have the structure a migration step expects.
 */
class InvalidMigrationStructureException(message: String) : RuntimeException(message)
