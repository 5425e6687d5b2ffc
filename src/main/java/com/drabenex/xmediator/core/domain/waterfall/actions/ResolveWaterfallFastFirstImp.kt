/*
 * Fetches a placement's waterfall on the io dispatcher and resolves it on the computation one.
 * Each run over a list of instances gets a Pass, whose holders the WaterfallInstanceResolver reads
 * and sets. A run stops at the first fill and leaves that ad in pass.successAdapter. After a
 * first-pass fill, resolveLater runs in the class's own scope with its own Pass and resolver. It
 * swaps the ad on the main thread through WaterfallLoaded.update, and the callback handed to
 * WaterfallLoaded stops it. Stats are recorded once for the load, and again when an update fills.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.AdStatsKeys
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.stats.StatsWaterfallResult
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.request.impressionTimeout
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ExtraInstanceType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallType
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fast-first-impression variant of ResolveWaterfall. When an impression eCPM was notified for
 * the placement, the instances priced above it are left out of the first pass, so an ad at the
 * level last shown is handed out quickly. Those instances are tried next, in the background: one
 * that fills replaces the handed-out ad until that ad is taken for its show, and the load result
 * then names it, the first pass's results becoming its extra instances. When the first pass fills
 * nothing they are tried at once.
 */
internal class ResolveWaterfallFastFirstImp(
    private val placementId: String,
    private val waterfallRequestFactory: WaterfallRequestFactory,
    private val waterfallRepository: WaterfallRepository,
    private val adapterLoader: AdapterLoader,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val timeProvider: TimeProvider,
    private val statsRepository: StatsRepository,
    internal val uuid: String,
    private val notifierService: NotifierService,
    private val populateExtras: Boolean,
    private val adType: AdType,
    private val notifiedEcpmService: NotifiedEcpmService,
) : ResolveWaterfallInterface {

    /**
     * The scope is not tied to the caller, so the background run goes on after resolveFFI returns.
     * SupervisorJob stops one failed run from cancelling the scope for runs launched later.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatchers.computation)

    override suspend fun invoke(
        bidResults: BidResult,
        customProperties: CustomProperties
    ): Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success> {
        // This implementation always answers the plain entry point with a request error.
        return ResolveWaterfallResult.Failure(HttpError.Unexpected("Unexpected flow")).error()
    }

    /**
     * The request is counted before the stats that go into the request are read. A failed fetch
     * returns RequestError before any instance is tried or notified.
     */
    override suspend fun resolveFFI(
        bidResults: BidResult,
        customProperties: CustomProperties
    ): Either<WaterfallFailure, WaterfallLoaded> {
        statsRepository.incrementRequestCount(placementId)
        val stats = statsRepository.getAdStats(placementId, adType)
        val waterfall = when (val result = fetchWaterfall(bidResults, customProperties, stats)) {
            is Either.Error -> return WaterfallFailure.RequestError(result.error).error()
            is Either.Success -> result.value
        }
        // All instance loading and bookkeeping runs on the computation dispatcher. The caller's
        // context comes back only for the return.
        return withContext(coroutineDispatchers.computation) { resolveWaterfall(waterfall, customProperties) }
    }

    /**
     * The round-trip latency is recorded for error results too, because also runs on whatever find
     * returns. Building the request, which reads device, consent and user properties, happens
     * before the timer starts.
     */
    private suspend fun fetchWaterfall(
        bidResults: BidResult,
        customProperties: CustomProperties,
        stats: Map<String, Any>
    ): Either<HttpError, Waterfall> =
        withContext(coroutineDispatchers.io) {
            val waterfallRequest = waterfallRequestFactory.build(bidResults, customProperties, stats)
            val initialTime = timeProvider.nowInMilliseconds()
            waterfallRepository.find(waterfallRequest).also {
                statsRepository.addRequestRoundTripLatency(timeProvider.nowInMilliseconds() - initialTime)
            }
        }

    private suspend fun resolveWaterfall(
        waterfall: Waterfall,
        customProperties: CustomProperties
    ): Either<WaterfallFailure, WaterfallLoaded> {
        // In live testing, only the selected network's instances are kept when one is selected.
        // With no selection, every instance stays, just as with the toggle off.
        val instancesOfWaterfall = if (!XMediatorToggles.liveTestingEnabled) {
            waterfall.instances
        } else {
            val selectedNetwork = DIComponent.getSelectedNetwork.execute()
            waterfall.instances.filter { selectedNetwork == null || it.name == selectedNetwork }
        }
        val notifiedEcpm = notifiedEcpmService.get(placementId)
        // partition returns the matching instances first, so laterInstances are those priced above
        // the notified eCPM, with an unpriced instance counted as 0.0. Order is kept. Example:
        // notified 2.0 and eCPMs 5.0, 3.0, 1.5, null give later [5.0, 3.0] and first [1.5, null].
        // With no notified eCPM, every instance goes first.
        val (laterInstances, firstInstances) = instancesOfWaterfall.partition {
            notifiedEcpm != null && (it.ecpm ?: 0.0) > notifiedEcpm
        }
        XMediatorLogger.info(Category.waterfall) {
            "($uuid) Starting fast first impression waterfall ${waterfall.id} with ${firstInstances.size} instances first, ${laterInstances.size} above the notified eCPM $notifiedEcpm."
        }

        // One Pass serves both runs here, so the second run continues the first's attempt position
        // and results map. It also shares the first's confidence deadline, counted from this line.
        val pass = Pass(waterfall)
        var instances = resolveInstances(pass, firstInstances)
        val handedOutFirst = pass.successAdapter.get() != null
        // Only when the first run fills nothing are the higher-priced instances tried, in this
        // same call. Their results are put in front, so the list reads from highest price down.
        if (!handedOutFirst) instances = resolveInstances(pass, laterInstances) + instances
        val loadResult = pass.toLoadResult(instances, customProperties)
        // The load result is notified before the fill check, so a no fill is reported as well.
        notifierService.onLoadResult(loadResult)

        // A missing adapter after both runs means nothing filled, and the notified result travels
        // inside NoFill.
        val adapter = pass.successAdapter.get() ?: return WaterfallFailure.NoFill(loadResult).error()
        addStats(pass, loadResult)
        // A fill that came from the higher-priced run, or a waterfall with nothing above the
        // notified eCPM, leaves nothing to try later. The ad is then returned with a callback that
        // does nothing.
        if (!handedOutFirst || laterInstances.isEmpty()) {
            return WaterfallLoaded(adapter, loadResult) {}.success()
        }

        // The resolver is created here so that the callback can stop it. The callback reads
        // laterJob only when it is called, which makes it cancel the job launched below.
        val laterResolver = WaterfallInstanceResolver(timeProvider, adapterLoader, uuid)
        var laterJob: Job? = null
        val waterfallLoaded = WaterfallLoaded(adapter, loadResult) {
            laterResolver.stop()
            laterJob?.cancel()
        }
        // The handed-out ad's configuration, adapter and latency are taken from the first pass.
        // The latency comes from that pass's Success result.
        val handedOut = PreviousSuccessInstance(pass.successConfiguration.get(), adapter, loadResult.successResultOrNull()!!.latency)
        // The job is launched in the class scope, so the return below does not wait for it.
        laterJob = coroutineScope.launch {
            resolveLater(waterfallLoaded, laterResolver, waterfall, laterInstances, loadResult, handedOut)
        }
        return waterfallLoaded.success()
    }

    /**
     * Tries the instances left out of the first pass while the handed-out ad waits for its show.
     */
    private suspend fun resolveLater(
        waterfallLoaded: WaterfallLoaded,
        resolver: WaterfallInstanceResolver,
        waterfall: Waterfall,
        laterInstances: List<WaterfallAdapterConfiguration>,
        loadResult: InternalLoadResult,
        handedOut: PreviousSuccessInstance
    ) {
        // A fresh Pass gives the background run new holders, a new confidence deadline and an
        // attempt position that starts again at 0.
        val pass = Pass(waterfall)
        // The handed-out ad closes the list: met there, it is reused rather than loaded again.
        val instances = resolveInstances(pass, laterInstances + handedOut.configuration, resolver, handedOut)
        // No update happens when nothing fills or when the run reaches the handed-out ad, because
        // that returns the same adapter object. Example: later [A, B] plus handed-out H. If A
        // fails and B fills, B replaces H. If A and B both fail, H is met and the run returns
        // here.
        val adapter = pass.successAdapter.get()?.takeIf { it !== handedOut.adapter } ?: return
        // The new result lists the background run's instances and keeps the first pass's results
        // as its extra instances. It also carries the first load's custom properties.
        val updatedLoadResult = pass.toLoadResult(instances, loadResult.customProperties)
            .copy(extraInstances = loadResult.instances, extraInstanceType = ExtraInstanceType.UPDATE)
        withContext(coroutineDispatchers.main) {
            // previous is read before update, so it can still be released if it gets replaced.
            val previous = waterfallLoaded.mutableLoadable
            waterfallLoaded.update(adapter, updatedLoadResult)
            // The ad that is not kept (the old one, or the new one when the old was already taken)
            // is released.
            val unused = if (waterfallLoaded.mutableLoadable === adapter) previous else adapter
            // The log reads "Updated" when the old ad is the one released, and "Not updated" when
            // the new one is.
            XMediatorLogger.info(Category.waterfall) {
                "($uuid) (lid:${waterfall.lifecycleId}) ${if (unused === previous) "Updated" else "Not updated"} with ${pass.successConfiguration.get().name}"
            }
            unused.setLoadListener(null)
            unused.destroy()
        }
        // A successful update records its own waterfall stats, in addition to those recorded for
        // the first load.
        addStats(pass, updatedLoadResult)
    }

    /**
     * Each call builds a new resolver by default. resolveLater passes in the one that the
     * WaterfallLoaded callback stops.
     */
    private suspend fun resolveInstances(
        pass: Pass,
        instances: List<WaterfallAdapterConfiguration>,
        resolver: WaterfallInstanceResolver = WaterfallInstanceResolver(timeProvider, adapterLoader, uuid),
        previousSuccessInstance: PreviousSuccessInstance? = null
    ): List<InternalInstanceResult> = resolver.resolve(
        lifecycleId = pass.waterfall.lifecycleId,
        instances = instances,
        successAdapter = pass.successAdapter,
        successConfiguration = pass.successConfiguration,
        maxConfidenceTimeout = pass.maxConfidenceTimeout,
        confidenceThreshold = pass.waterfall.confidenceThreshold,
        attemptPosition = pass.attemptPosition,
        results = pass.results,
        previousSuccessInstance = previousSuccessInstance,
    )

    /**
     * A load result without a Success records nothing. An unpriced winning instance is recorded
     * with an eCPM of 0.0.
     */
    private fun addStats(pass: Pass, loadResult: InternalLoadResult) {
        val configuration = pass.successConfiguration.get()
        val latency = loadResult.successResultOrNull()?.latency ?: return
        statsRepository.addWaterfallResult(
            StatsWaterfallResult(placementId, adType.value, configuration.name, configuration.ecpm ?: 0.0, latency.inMilliseconds())
        )
    }

    /**
     * The holders one run over the instances shares, as in ResolveWaterfall.
     */
    private inner class Pass(val waterfall: Waterfall) {
        /**
         * The resolver reads and sets these holders. The adapter and configuration stay null until
         * an instance fills.
         */
        val successAdapter = AtomicReference<Loadable>()
        val successConfiguration = AtomicReference<WaterfallAdapterConfiguration>()
        val attemptPosition = AtomicInteger(0)
        val results = AtomicReference<MutableMap<String, Any>>(mutableMapOf())
        /**
         * The deadline is capped so that the sum never overflows. Example: now 1000 and timeout
         * 5000 give 6000. With a timeout of Long.MAX_VALUE, the step adds MAX_VALUE minus 1000 and
         * the deadline is Long.MAX_VALUE.
         */
        val maxConfidenceTimeout: Long = timeProvider.nowInMilliseconds().let { now ->
            now + minOf(waterfall.confidenceTimeout, Long.MAX_VALUE - now)
        }

        init {
            // An unlimited confidence timeout (Long.MAX_VALUE) is reported as -1.
            results.get()["waterfall_confidence_timeout"] =
                if (waterfall.confidenceTimeout == Long.MAX_VALUE) -1L else waterfall.confidenceTimeout
            // The stats are copied under their tracking key names, read when the Pass is built.
            results.get() += statsRepository.getAdStats(placementId, adType).mapKeys { AdStatsKeys.getTrackStatKey(it.key) }
        }

        /**
         * extras merge the results map with the notify params, and on a shared key the notify
         * params win. stats are read again here, so they can differ from those copied when the
         * Pass was built. With no filled configuration, impressionTimeout is null.
         */
        fun toLoadResult(instances: List<InternalInstanceResult>, customProperties: CustomProperties) = InternalLoadResult(
            waterfallId = waterfall.id,
            lifecycleId = waterfall.lifecycleId,
            instances = instances,
            extras = if (populateExtras) results.get() + waterfall.notifyParams.orEmpty() else emptyMap(),
            stats = statsRepository.getAdStats(placementId, adType),
            customProperties = customProperties,
            notifyParams = waterfall.notifyParams,
            adConfiguration = AdConfiguration(waterfall.autoRefresh, successConfiguration.get().impressionTimeout),
            waterfallType = WaterfallType.FAST_FIRST_IMPRESSION,
        )
    }
}
