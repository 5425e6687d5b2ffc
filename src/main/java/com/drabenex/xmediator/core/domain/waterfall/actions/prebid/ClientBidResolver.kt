/*
 * Collects client-side bids for one placement from the partners set up to bid on it, and returns
 * one ClientBidResult for each bid slot. The work runs in two concurrent phases inside one
 * coroutine scope. First, each eligible partner's network is fetched from the caching provider and
 * initialized, and that initialization is timed. Only after every partner has finished does the
 * second phase start, which requests a bid for each slot under the session's client-bid timeout.
 * Each request builds an adapter through BidderAdapterFactory with the current consent, times
 * getBids, and turns the outcome into a ClientBid or an InstanceError; the reported initTime adds
 * initialization time to bid time, or to the full timeout when a request expires.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.getValue
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.entities.toInitClientBidderPartner
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBid
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.bid.ClientBidSlotWrapper
import com.drabenex.xmediator.core.infrastructure.repositories.LocalParamsPrebidRepository
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Each instance is bound to one placementId, and uuid is used only to tag log lines so the entries
 * of one auction can be matched.
 */
internal class ClientBidResolver(
    private val placementId: String,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val bidderAdapterFactory: BidderAdapterFactory,
    private val sessionParamsRepository: SessionParamsRepository,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val timeProvider: TimeProvider,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity>,
    private val uuid: String
) {
    /**
     * Results keep the input partner order, then slot order, because awaitAll keeps the order of
     * its deferreds. Partners that are filtered out, or whose network cannot be obtained, produce
     * no entry at all, not an error entry.
     */
    suspend operator fun invoke(partners: List<Partner>): List<ClientBidResult> {
        return getClientBidResults(partners)
    }

    /**
     * Runs the client bids inside their own `coroutineScope`.
     */
    private suspend fun getClientBidResults(clientBidderPartners: List<Partner>): List<ClientBidResult> =
        coroutineScope {
            // Read once, so every slot in this auction uses the same limit both for
            // withTimeoutOrNull, in milliseconds, and for the initTime of timeout results.
            val auctionTimeout = sessionParamsRepository.clientBidTimeout
            // The first awaitAll is a barrier: no bid request starts until every partner's
            // initialization has finished, so the timeout below covers adapter creation and
            // getBids but never initialization. If any child throws, coroutineScope cancels the
            // others and rethrows.
            clientBidderPartners
                .filter { it.filterPartnerBidder() }
                .map { partner -> async { getBidSlotWrappers(partner) { getBidderNetwork(it) } } }
                .awaitAll()
                .flatten()
                .flatMap { wrapper ->
                    wrapper.bidSlots.map { slot ->
                        async {
                            getClientBidResultWithTimeout(
                                wrapper.clientBidderNetwork,
                                slot,
                                wrapper.partner,
                                wrapper.initTime,
                                wrapper.createTimeoutBidResult(slot, auctionTimeout)
                            ) { auctionTimeout }
                        }
                    }
                }
                .awaitAll()
        }

    /**
     * For example, a partner in CLIENT_AGGREGATOR mode is skipped if its bidConfig is null or has
     * no entry for this placementId.
     */
    private fun Partner.filterPartnerBidder(): Boolean {
        return (this.mode in listOf(PartnerMode.CLIENT_BIDDING, PartnerMode.CLIENT_AGGREGATOR)) &&
            this.bidConfig?.containsKey(placementId) == true
    }

    /**
     * Built before the request starts, so it can be returned as it is when withTimeoutOrNull gives
     * null. With 120 ms of initialization and a 1000 ms timeout, initTime is reported as 1120 ms.
     */
    private fun ClientBidSlotWrapper.createTimeoutBidResult(
        slot: BidSlot,
        auctionTimeout: Long
    ) = ClientBidResult(
        configuration = ClientBidConfiguration(
            partnerId = partner.id,
            partnerName = partner.name,
            slot = slot
        ),
        bidNetworkResult = InstanceError.Timeout.error(),
        initTime = Duration.fromMilliseconds(initTime + auctionTimeout)
    )

    private suspend inline fun getBidSlotWrappers(
        partner: Partner,
        getBidderNetwork: suspend (Partner) -> Pair<Long, ClientBidderNetwork?>
    ): List<ClientBidSlotWrapper> {
        // A null network means the partner's class could not be provided, or its network is not a
        // ClientBidderNetwork.
        val (initTime, clientBidderNetwork) = getBidderNetwork(partner)
        val bidConfig = partner.bidConfig
        return if (clientBidderNetwork != null && bidConfig != null) {
            // Map keys are unique, so this keeps at most one entry, the config for this placement,
            // and gives at most one wrapper per partner.
            bidConfig.filter { it.key == placementId }
                .values
                .map { ClientBidSlotWrapper(it, partner, clientBidderNetwork, initTime) }
        } else {
            emptyList()
        }
    }

    private suspend fun getClientBidResultWithTimeout(
        clientBidderNetwork: ClientBidderNetwork?,
        slot: BidSlot,
        currentPartner: Partner?,
        initTime: Long,
        timeoutResult: ClientBidResult,
        getTimeout: () -> Long
    ): ClientBidResult {
        val timeout = getTimeout()
        // A null here can only mean the limit passed, because getClientBidResult never returns
        // null; the running request is cancelled at that moment.
        return withTimeoutOrNull(timeout) {
            getClientBidResult(
                clientBidderNetwork!!,
                slot,
                currentPartner!!,
                initTime
            )
        } ?: timeoutResult
    }

    private suspend fun getClientBidResult(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        partner: Partner,
        initTime: Long
    ): ClientBidResult {
        // Consent is read again for every slot, so each adapter is built with the consent state
        // current at request time.
        return when (
            val result = bidderAdapterFactory.create(
                clientBidderNetwork = clientBidderNetwork,
                bidSlot = bidSlot,
                consentConfiguration = ConsentConfiguration.from(cmpEnrichedConsentRepository.get())
            )
        ) {
            is Either.Error -> {
                // Any factory error is reported as InvalidConfiguration whatever its cause, and
                // initTime carries only the initialization time because no bid was requested.
                ClientBidResult(
                    configuration = ClientBidConfiguration(
                        partnerId = partner.id,
                        partnerName = partner.name,
                        slot = bidSlot
                    ),
                    bidNetworkResult = AdapterLoadError.InvalidConfiguration.toInstanceError().error(),
                    initTime = Duration.fromMilliseconds(initTime)
                )
            }

            is Either.Success -> {
                XMediatorLogger.info(Category.prebid) { "(${uuid}) (pid:${partner.id}) Started receiving prebid from the network" }
                XMediatorLogger.debug(Category.prebid) {
                    "(${uuid}) (pid:${partner.id}) Prebid received from the network : ${partner.name}"
                }
                // Only getBids is timed here. For example, 120 ms of initialization plus 300 ms in
                // getBids gives a bidInitTime of 420 ms.
                val startTime = timeProvider.nowInMilliseconds()
                val bidNetworkResult = result.value.getBids()
                val duration = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - startTime)
                val clientBidResult = getPrebid(partner, bidNetworkResult)
                val bidInitTime = Duration.fromMilliseconds(
                    duration.inMilliseconds() + initTime
                )

                val response = bidNetworkResult.getValue()

                // On success, the response's trackName replaces the configured partner name in the
                // result. On an error, or when trackName is null, the partner name is kept, and
                // the partner id never changes.
                val prebidName = response?.trackName ?: partner.name

                ClientBidResult(
                    configuration = ClientBidConfiguration(
                        partnerId = partner.id,
                        partnerName = prebidName,
                        slot = bidSlot
                    ),
                    bidNetworkResult = clientBidResult,
                    initTime = bidInitTime
                )
            }
        }
    }

    /**
     * An AdapterLoadError is converted to its InstanceError and logged, while a response becomes a
     * ClientBid that carries its ecpm.
     */
    private fun getPrebid(
        partner: Partner,
        bidNetworkResult: Either<AdapterLoadError, BidderAdapterResponse>
    ): Either<InstanceError, ClientBid> =
        when (bidNetworkResult) {
            is Either.Error ->
                bidNetworkResult.error.toInstanceError().also { e ->
                    XMediatorLogger.info(Category.prebid) { "($uuid) (pid:${partner.id}) Failure with error $e" }
                }.error()

            is Either.Success -> {
                XMediatorLogger.info(Category.prebid) { "($uuid) (pid:${partner.id}) Success with CPM ${bidNetworkResult.value.ecpm}" }
                // The local params go through LocalParamsPrebidRepository.store, and what it
                // returns is joined with the response's serverParams using +.
                ClientBid(
                    ecpm = bidNetworkResult.value.ecpm,
                    serverParams = LocalParamsPrebidRepository.store(bidNetworkResult.value.localParams) + bidNetworkResult.value.serverParams
                ).success()
            }
        }

    /**
     * Retrieves the bidder network for the given [partner], initializing it if required.
     *
     * @return a pair containing the initialization time and the [ClientBidderNetwork] instance or null if not available.
     */
    private suspend inline fun getBidderNetwork(partner: Partner): Pair<Long, ClientBidderNetwork?> {
        // The lookup uses the partner's classname; if it returns an Error, the partner is dropped
        // with (0, null).
        val result = cachingMediationNetworkWrapperProvider.get(partner.classname)
        if (result is Either.Success) {
            // The duration measures only the initIfRequired call, whatever work that call does.
            val startTime = timeProvider.nowInMilliseconds()
            result.value.initIfRequired(
                partner.toInitClientBidderPartner(),
                application,
                activityWeakReference,
                null
            )
            val duration = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - startTime)
            val initializableNetwork = result.value.initializableNetwork
            // A network that does not implement ClientBidderNetwork falls through to (0, null),
            // even after it has been initialized.
            if (initializableNetwork is ClientBidderNetwork) return duration.inMilliseconds() to initializableNetwork
        }

        return 0L to null
    }
}
