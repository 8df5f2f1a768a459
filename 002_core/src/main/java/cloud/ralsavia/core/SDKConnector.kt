package cloud.ralsavia.core

import cloud.ralsavia.core.preference.KMMPreference

// Represents a connector for the SDK.
public interface SDKConnector {

    // Retrieves the version of the SDK.
    public val SDKVersion: String get() = "-"

    // Retrieves the license key for the SDK.
    public val licenseKey: String

    /**
     * Retrieves the local storage of the SDK.
     */
    public val localStorage: KMMPreference

    /**
     * Retrieves the API endpoint, if one is set.
     */
    public val APIEndpoint: String?

    /**
     * Indicates whether debug mode is enabled for this SDK.
     */
    public val isDebugEnabled: Boolean get() = false

    /**
     * Log level for library
     */
    public val logLevel: LogLevel get() = LogLevel.ALL
}
