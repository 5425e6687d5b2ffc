/*
 * Turns the back end's init JSON into the domain InitResponse. Gson fills these DTOs with nullable
 * fields, and toInitResponse reads them, passing partners, bid slots and buffer placements to
 * their own converters and putting a default in each gap. Only the session id has no fallback, so
 * a missing one fails the whole conversion. An unknown partner mode falls back to WATERFALL, and a
 * placement with an unknown ad type is dropped.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.consent.EconomicArea
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.entities.Stats
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.google.gson.annotations.SerializedName

/**
 * The back end's init answer. Times are in milliseconds; fields the back end leaves out arrive as
 * null and take the defaults below. A session id is required.
 */
internal data class InitResponseDTO(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("partners") val partners: List<PartnerDTO>?,
    @SerializedName("init_timeout") val initTimeout: Long?,
    @SerializedName("auction_timeout") val auctionTimeout: Long?,
    @SerializedName("stats") val stats: StatsDTO?,
    @SerializedName("retry_load_configuration") val retryLoadConfiguration: RetryLoadConfigurationDTO?,
    @SerializedName("economic_area") val economicArea: String?,
    @SerializedName("buffer_configuration") val bufferConfiguration: BufferConfigurationDTO?,
    @SerializedName("remote_config") val remoteConfig: Map<String, Any>?,
    @SerializedName("enable_local_logs") val enableLocalLogs: Boolean?,
    @SerializedName("is_test_device") val isTestDevice: Boolean?,
) {
    /**
     * requireNotNull throws IllegalArgumentException with this message when session_id is absent.
     * Other missing fields fall back instead: missing partners give an empty list, missing stats
     * give the default max waterfall results, and missing retry, economic-area or buffer settings
     * stay null. Example: an answer with only session_id yields a 10000 ms init timeout, a 3000 ms
     * auction timeout, an empty remote config, and both flags false.
     */
    fun toInitResponse() = InitResponse(
        sessionId = requireNotNull(sessionId) { "The init answer has no session_id" },
        partners = partners.orEmpty().map { it.toPartner() },
        initTimeout = initTimeout ?: DEFAULT_INIT_TIMEOUT,
        auctionTimeout = auctionTimeout ?: DEFAULT_AUCTION_TIMEOUT,
        stats = Stats(StatsParams(stats?.maxWaterfallResults ?: StatsParams.DEFAULT_MAX_WATERFALL_RESULTS)),
        retryLoadConfiguration = retryLoadConfiguration?.toRetryLoadConfiguration(),
        economicArea = economicArea?.let { EconomicArea(it) },
        bufferConfiguration = bufferConfiguration?.toBufferConfiguration(),
        remoteConfig = remoteConfig.orEmpty(),
        enableLocalLogs = enableLocalLogs ?: false,
        isTestDevice = isTestDevice ?: false,
    )

    /**
     * Fallbacks, in milliseconds, used when the answer omits init_timeout or auction_timeout.
     */
    private companion object {
        const val DEFAULT_INIT_TIMEOUT = 10_000L
        const val DEFAULT_AUCTION_TIMEOUT = 3_000L
    }
}

/**
 * mode is one of "waterfall", "client_bidding", "server_bidding" and "client_aggregator".
 * bid_config maps a placement id to the partner's slots there.
 */
internal data class PartnerDTO(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("classname") val classname: String?,
    @SerializedName("mode") val mode: String?,
    @SerializedName("params") val params: Map<String, Any>?,
    @SerializedName("bid_config") val bidConfig: Map<String, List<BidSlotDTO>>?,
) {
    /**
     * A mode counts when it equals a PartnerMode entry's name with case ignored, as "waterfall"
     * does for WATERFALL. A null or unrecognised mode becomes WATERFALL. A missing bid_config
     * stays null rather than empty, while missing strings become empty.
     */
    fun toPartner() = Partner(
        id = id.orEmpty(),
        name = name.orEmpty(),
        classname = classname.orEmpty(),
        mode = PartnerMode.entries.firstOrNull { it.name.equals(mode, ignoreCase = true) } ?: PartnerMode.WATERFALL,
        params = params.orEmpty(),
        bidConfig = bidConfig?.mapValues { (_, slots) -> slots.map { it.toBidSlot() } },
    )
}

internal data class BidSlotDTO(
    @SerializedName("id") val id: String?,
    @SerializedName("params") val params: Map<String, Any>?,
) {
    /**
     * A missing id or params becomes an empty value, so a slot is never dropped.
     */
    fun toBidSlot() = BidSlot(id = id.orEmpty(), params = params.orEmpty())
}

/**
 * A null maxWaterfallResults makes toInitResponse use StatsParams.DEFAULT_MAX_WATERFALL_RESULTS.
 */
internal data class StatsDTO(
    @SerializedName("max_waterfall_results") val maxWaterfallResults: Int?,
)

/**
 * An ad_type matches only when it equals an AdType's value exactly, with case counting, unlike
 * partner modes. A null placements list gives no placements, and a kept placement with no id gets
 * an empty one.
 */
internal data class BufferConfigurationDTO(
    @SerializedName("placements") val placements: List<BufferPlacementDTO>?,
) {
    /**
     * A placement of an ad type the SDK doesn't know is left out.
     */
    fun toBufferConfiguration() = BufferConfiguration(
        placements = placements.orEmpty().mapNotNull { placement ->
            AdType.entries.firstOrNull { it.value == placement.adType }
                ?.let { Placement(placementId = placement.placementId.orEmpty(), adType = it) }
        }
    )
}

/**
 * A null ad_type never equals an AdType value, so such a placement is dropped.
 */
internal data class BufferPlacementDTO(
    @SerializedName("placement_id") val placementId: String?,
    @SerializedName("ad_type") val adType: String?,
)
