/*
 * Builds the WaterfallRequest that is sent to WaterfallRepository.find. It merges the bids, custom
 * properties and stats of one load with the session, device, app status, user properties and
 * consent, which it reads itself.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService

/**
 * The placement settings are fixed at construction; the session, device, app status, user
 * properties and consent are read again on each build.
 */
internal class WaterfallRequestFactory(
    private val placementId: String,
    private val adType: AdType,
    private val testMode: Boolean,
    private val verboseLoggingEnabled: Boolean,
    private val sessionParamsRepository: SessionParamsRepository,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProvider,
    private val statsRepository: StatsRepository,
    private val userPropertiesService: UserPropertiesService,
    private val appStatusProvider: AppStatusProvider,
    private val bannerSize: Banner.Size?,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
) {
    /**
     * build suspends because the device is read through a suspending call. The reads happen one
     * after another on each call, so two builds can carry different values. stats are used exactly
     * as passed. In ResolveWaterfallFastFirstImp, they are read right after the request count is
     * incremented.
     */
    suspend fun build(
        bidResults: BidResult,
        customProperties: CustomProperties,
        stats: Map<String, Any>
    ): WaterfallRequest =
        WaterfallRequest(
            placementId = placementId,
            adType = adType,
            test = testMode,
            verbose = verboseLoggingEnabled,
            sessionId = sessionParamsRepository.sessionId,
            appDetails = appDetails,
            device = deviceProvider.get(),
            appStatus = appStatusProvider.get(),
            userProperties = userPropertiesService.getAllProperties(),
            consent = cmpEnrichedConsentRepository.get(),
            customProperties = customProperties,
            stats = stats,
            bidResults = bidResults,
            bannerSize = bannerSize,
        )
}
