package com.drabenex.xmediator.core.domain.stats

/**
 * The keys of the ad stats map, and the names they take among a load's tracked extras.
 */
internal object AdStatsKeys {
    const val SESSION_REQUEST_COUNT = "session_request_count"
    const val PLACEMENT_REQUEST_COUNT = "placement_request_count"
    const val AD_TYPE_FILL_COUNT = "ad_type_fill_count"
    const val LAST_NETWORK = "last_network"
    const val LAST_ECPM = "last_ecpm"
    const val LAST_LATENCY = "last_latency"
    const val AVERAGE_ECPM = "average_ecpm"
    const val AVERAGE_LATENCY = "average_latency"
    const val AVERAGE_REQUEST_ROUND_TRIP_LATENCY = "average_request_round_trip_latency"

    private const val TRACK_STAT_PREFIX = "stats_"

    fun getTrackStatKey(key: String): String = TRACK_STAT_PREFIX + key
}
