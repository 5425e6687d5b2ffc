/*
 * Gathers the bids of one load from two concurrent branches, client bids through ClientBidResolver
 * and server bid params for each server bidding partner. Each server partner runs in its own
 * async, bounded by the timeout read once per load. A timed-out partner becomes an
 * InstanceError.Timeout result, while a partner whose network can't be used is dropped. Both
 * branches end up in one BidResult. create builds the ClientBidResolver from the same
 * repositories, provider and time source as the server branch.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidResult
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gathers the bids of one load: the client bids of the session's partners (ClientBidResolver) and
 * the params of its server bidder partners, both within the session's client bid timeout.
 */
internal class GetBidsDefault(
    private val sessionParamsRepository: SessionParamsRepository,
    private val clientBidResolver: ClientBidResolver,
    private val serverBidderAdapterFactory: ServerBidderAdapterFactory,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val timeProvider: TimeProvider,
    private val adId: String,
) {
    /**
     * Both branches start before either is awaited, so the load waits about as long as the slower
     * one. The partners list is read once and shared by both. Inside coroutineScope, an exception
     * in one branch cancels the other and is rethrown.
     */
    suspend operator fun invoke(): BidResult = coroutineScope {
        val partners = sessionParamsRepository.partners
        val clientBidResults = async { clientBidResolver(partners) }
        val serverBidResults = async { getServerBids(partners) }
        BidResult(clientBidResults.await(), serverBidResults.await())
    }

    /**
     * Only SERVER_BIDDING partners are asked. awaitAll keeps partner order, and filterNotNull
     * removes the partners that gave no result. Example: of three partners, two are server bidders
     * and one of those has no usable network, which leaves one result.
     */
    private suspend fun getServerBids(partners: List<Partner>): List<ServerBidResult> = coroutineScope {
        val timeout = sessionParamsRepository.clientBidTimeout
        partners
            .filter { it.mode == PartnerMode.SERVER_BIDDING }
            .map { partner -> async { getServerBid(partner, timeout) } }
            .awaitAll()
            .filterNotNull()
    }

    /**
     * A partner whose network can't be found, or isn't a ServerBidderNetwork, gives no result.
     */
    private suspend fun getServerBid(partner: Partner, timeout: Long): ServerBidResult? {
        // A provider error, a non-Success result, or a network that isn't a ServerBidderNetwork
        // returns null before any time is measured.
        val network = (cachingMediationNetworkWrapperProvider.get(partner.classname) as? Either.Success)
            ?.value?.initializableNetwork as? ServerBidderNetwork ?: return null
        val startTime = timeProvider.nowInMilliseconds()
        // getServerParams always yields an Either, so a null here can only mean the timeout ran
        // out. A timeout of 0 or less makes withTimeoutOrNull return null at once, so every server
        // partner then reports Timeout.
        val result = withTimeoutOrNull(timeout) { getServerParams(network) } ?: InstanceError.Timeout.error()
        // The latency covers the whole wait, so a partner that times out after a 500 ms timeout
        // reports about 500 ms.
        val latency = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - startTime)
        XMediatorLogger.info(Category.prebid) {
            "($adId) (pid:${partner.id}) Server bid params ${if (result is Either.Success) "received" else "failed: ${(result as Either.Error).error}"}"
        }
        // A result is returned for failures as well as for successes, so the back end sees each
        // server partner that was reached.
        return ServerBidResult(
            partnerId = partner.id,
            partnerName = partner.name,
            serverBidResult = result,
            latency = latency,
        )
    }

    /**
     * A failure to create the adapter and a failure to get the params are both turned into an
     * InstanceError with toInstanceError.
     */
    private suspend fun getServerParams(network: ServerBidderNetwork): Either<InstanceError, ServerBidderAdapterResponse> =
        when (val adapter = serverBidderAdapterFactory.create(network)) {
            is Either.Error -> adapter.error.toInstanceError().error()
            is Either.Success -> when (val response = adapter.value.getServerParams()) {
                is Either.Error -> response.error.toInstanceError().error()
                is Either.Success -> response.value.success()
            }
        }

    companion object {
        /**
         * The activity is read from the passed reference once, here, and wrapped in a new
         * WeakReference for ClientBidResolver. If the activity is already gone, that reference
         * holds null. placementId goes only to ClientBidResolver, and adId serves as its uuid.
         */
        fun create(
            placementId: String,
            sessionParamsRepository: SessionParamsRepository,
            bidderAdapterFactory: BidderAdapterFactory,
            serverBidderAdapterFactory: ServerBidderAdapterFactory,
            cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
            timeMeasurementTimeProvider: TimeProvider,
            application: Application,
            activityWeakReference: WeakReference<Activity?>,
            adId: String
        ): GetBidsDefault = GetBidsDefault(
            sessionParamsRepository = sessionParamsRepository,
            clientBidResolver = ClientBidResolver(
                placementId = placementId,
                cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
                bidderAdapterFactory = bidderAdapterFactory,
                sessionParamsRepository = sessionParamsRepository,
                cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
                timeProvider = timeMeasurementTimeProvider,
                application = application,
                activityWeakReference = WeakReference(activityWeakReference.get()),
                uuid = adId
            ),
            serverBidderAdapterFactory = serverBidderAdapterFactory,
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            timeProvider = timeMeasurementTimeProvider,
            adId = adId,
        )
    }
}
