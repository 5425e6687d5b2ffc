package com.drabenex.xmediator.core.utils

/**
 * Feature flags. Each flag is read from the remote config of the init answer under the key named
 * next to it; when the key is absent (or before any init answer) the default applies. A flag value
 * may be a Boolean or the string "true"/"false".
 *
 * Fed by RemoteConfigRepository: whenever it stores the remote config of an init answer it calls
 * [setRemoteConfig] with that map. Flags are read on every access, so a later answer turns them.
 */
object XMediatorToggles {

    @Volatile
    private var remoteConfig: Map<String, Any?> = emptyMap()

    fun setRemoteConfig(remoteConfig: Map<String, Any?>) {
        this.remoteConfig = remoteConfig
    }

    val adapterVersionsEnabled: Boolean get() = flag("adapter_versions_enabled", true)
    val bannerAppBidderSizeEnabled: Boolean get() = flag("banner_app_bidder_size_enabled", true)
    val bannerExponentialBackoffDisabled: Boolean get() = flag("banner_exponential_backoff_disabled", false)
    val devicePropertiesEnabled: Boolean get() = flag("device_properties_enabled", true)
    val isCircuitBreakerEnabled: Boolean get() = flag("circuit_breaker_enabled", true)
    val isFullscreenRefactorEnabled: Boolean get() = flag("fullscreen_refactor_enabled", false)
    val isLatencyFixDisabled: Boolean get() = flag("latency_fix_disabled", false)
    val isMetaViaAdMobDebugEnabled: Boolean get() = flag("meta_via_admob_debug_enabled", false)
    val isPopulateExtrasEnabled: Boolean get() = flag("populate_extras_enabled", false)
    val liveTestingEnabled: Boolean get() = flag("live_testing_enabled", true)
    val trackingEnabled: Boolean get() = flag("tracking_enabled", true)

    fun isCMPConsentStringEnabled(): Boolean = flag("cmp_consent_string_enabled", true)

    fun isConsentInformationEnabled(): Boolean = flag("consent_information_enabled", true)

    /**
     * Key "track_network_sdk_impression": the list of network names whose impression is taken from
     * the network SDK's own callback. Absent means none.
     */
    fun trackNetworkSdkImpressionEnabled(networkName: String?): Boolean =
        (remoteConfig["track_network_sdk_impression"] as? List<*>)
            ?.any { it is String && it.equals(networkName, ignoreCase = true) }
            ?: false

    private fun flag(key: String, default: Boolean): Boolean =
        when (val value = remoteConfig[key]) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: default
            else -> default
        }
}
