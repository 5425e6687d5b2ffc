/*
 * Resolves one placement's ad waterfall. It counts the request, builds a waterfall request from
 * bid results, custom properties and ad stats, and fetches the waterfall on the IO dispatcher
 * while timing the round trip. It then walks the instances in order on the computation dispatcher,
 * loading them one at a time through the adapter loader until one fills. Instances after the fill
 * are marked unused, and low-confidence instances past the confidence deadline are skipped. The
 * per-instance outcomes, extras and stats are packed into a load result, passed to the notifier
 * service, and returned together with the filled adapter.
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
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.AdStatsKeys
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.stats.StatsWaterfallResult
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.request.impressionTimeout
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import com.drabenex.xmediator.core.domain.core.Duration
import kotlinx.coroutines.withContext

/**
 * The uuid prefixes every log line written while resolving, so one resolution can be told apart
 * from concurrent ones.
 */
internal class ResolveWaterfall(
    private val placementId: String,
    private val waterfallRequestFactory: WaterfallRequestFactory,
    private val repository: WaterfallRepository,
    private val adapterLoader: AdapterLoader,
    private val dispatchers: CoroutineDispatchers,
    private val timeProvider: TimeProvider,
    private val statsRepository: StatsRepository,
    internal val uuid: String,
    private val notifierService: NotifierService,
    private val shouldPopulateExtras: Boolean,
    private val adType: AdType,
) : ResolveWaterfallInterface {

    override suspend operator fun invoke(
        bidResults: BidResult,
        customProperties: CustomProperties
    ): Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success> {
        // The request count is incremented before the stats are read, so the stats sent with the
        // waterfall request are read after this request is counted.
        statsRepository.incrementRequestCount(placementId)
        val stats = statsRepository.getAdStats(placementId, adType)
        // A repository failure is returned as is. Only a fetched waterfall goes on to instance
        // resolution, which always yields a Success.
        return when (val result = fetchWaterfallConfigurations(bidResults, customProperties, stats)) {
            is Either.Error -> result.error.error()
            is Either.Success -> resolveWaterfall(result.value, customProperties).success()
        }
    }

    private suspend fun fetchWaterfallConfigurations(
        bidResults: BidResult,
        customProperties: CustomProperties,
        stats: Map<String, Any>
    ): Either<ResolveWaterfallResult.Failure, Waterfall> =
        withContext(dispatchers.io) {
            val waterfallRequest = createWaterfallRequest(bidResults, customProperties, stats)
            val initialTime = timeProvider.nowInMilliseconds()
            val result = repository.find(waterfallRequest)
            // Only the repository call is timed. The latency is recorded whether the fetch
            // succeeded or failed.
            statsRepository.addRequestRoundTripLatency(timeProvider.nowInMilliseconds() - initialTime)
            // Repository errors are wrapped in ResolveWaterfallResult.Failure so the caller
            // receives a single error type.
            when (result) {
                is Either.Error -> ResolveWaterfallResult.Failure(result.error).error()
                is Either.Success -> result.value.success()
            }
        }

    private suspend fun resolveWaterfall(
        waterfall: Waterfall,
        customProperties: CustomProperties
    ): ResolveWaterfallResult.Success =
        withContext(dispatchers.computation) {
            XMediatorLogger.info(Category.waterfall) { "($uuid) Starting waterfall ${waterfall.id} with ${waterfall.instances.size} instances." }
            XMediatorLogger.debug(Category.waterfall) {
                "($uuid) Waterfall instances [ ${waterfall.instances.joinToString(", ") { it.name }} ]"
            }
            tryEachConfiguration(waterfall, customProperties)
        }

    private suspend fun tryEachConfiguration(
        waterfall: Waterfall,
        customProperties: CustomProperties
    ): ResolveWaterfallResult.Success {
        val successAdapter = AtomicReference<Loadable>()
        val successConfiguration = AtomicReference<WaterfallAdapterConfiguration>()
        val results = AtomicReference<MutableMap<String, Any>>(mutableMapOf())
        // The deadline is capped at Long.MAX_VALUE instead of overflowing. For example, now 1000
        // with timeout 500 gives 1500. A timeout of Long.MAX_VALUE gives min(MAX, MAX-1000) +
        // 1000, which is exactly MAX.
        val maxConfidenceTimeoutTimeStamp = timeProvider.nowInMilliseconds().let { it + minOf(waterfall.confidenceTimeout, Long.MAX_VALUE - it) }

        // A timeout of Long.MAX_VALUE is reported in the extras as -1 rather than as the raw
        // value.
        results.get()["waterfall_confidence_timeout"] =
            if (waterfall.confidenceTimeout == Long.MAX_VALUE) -1L else waterfall.confidenceTimeout

        val adStats = statsRepository.getAdStats(placementId, adType)
        // The current ad stats are added under their tracking key names, which getTrackingStats
        // produces.
        results.get() += adStats.getTrackingStats()

        // Since attempt position starts from 1
        val attemptPosition = AtomicInteger(0)

        // When live testing is on but no network is selected, every instance is kept.
        val instancesOfWaterfall = if (!XMediatorToggles.liveTestingEnabled) {
            waterfall.instances
        } else {
            // Live testing restricts the waterfall to the network selected in the debugging suite
            val selectedNetwork = DIComponent.getSelectedNetwork.execute()
            waterfall.instances.filter { selectedNetwork == null || it.name == selectedNetwork }
        }

        // map runs the instances sequentially. Each resolveInstance call suspends until its load
        // finishes, so a fill from one instance is seen by every later one through the shared
        // references.
        val instanceResults = instancesOfWaterfall.map { configuration ->
            resolveInstance(
                successAdapter,
                successConfiguration,
                configuration,
                maxConfidenceTimeoutTimeStamp,
                waterfall.confidenceThreshold,
                attemptPosition,
                results
            )
        }

        // Extras are built only when shouldPopulateExtras is set. Keys in notifyParams override
        // same-named keys in the results map, because the right operand of Map plus wins. Stats
        // are read again here, so they include the waterfall result recorded on a fill.
        val loadResult = InternalLoadResult(
            waterfallId = waterfall.id,
            instances = instanceResults,
            extras = if (shouldPopulateExtras) results.get() + waterfall.notifyParams.orEmpty() else emptyMap(),
            stats = statsRepository.getAdStats(placementId, adType),
            lifecycleId = waterfall.lifecycleId,
            customProperties = customProperties,
            notifyParams = waterfall.notifyParams,
            adConfiguration = AdConfiguration(
                waterfall.autoRefresh,
                successConfiguration.get().impressionTimeout
            )
        )
        // The notifier receives the result before it is returned to the caller.
        notifyResult(loadResult)
        return ResolveWaterfallResult.Success(loadResult, successAdapter.get())
    }

    /**
     * Each stat key is renamed through AdStatsKeys.getTrackStatKey. If two keys map to the same
     * tracking key, the one visited later overwrites the earlier.
     */
    private fun Map<String, Any>.getTrackingStats(): Map<String, Any> {
        val trackStats = mutableMapOf<String, Any>()

        forEach { (key, value) ->
            trackStats[AdStatsKeys.getTrackStatKey(key)] = value
        }

        return trackStats
    }

    private fun notifyResult(loadResult: InternalLoadResult) {
        notifierService.onLoadResult(loadResult)
    }

    private suspend fun resolveInstance(
        successAdapter: AtomicReference<Loadable>,
        successConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
        config: WaterfallAdapterConfiguration,
        maxConfidenceTimeoutTimeStamp: Long,
        confidenceThreshold: Int,
        attemptPosition: AtomicInteger,
        results: AtomicReference<MutableMap<String, Any>>
    ): InternalInstanceResult {
        return when {
            // The fill check comes first, so every instance after a success is Unused rather than
            // skipped or attempted.
            isAdapterAlreadyFill(successAdapter) -> InternalInstanceResult.Unused(config.toInstanceInformation())
            // A confidence of -1 is skipped with "no_reason" at any time, before the deadline is
            // even considered.
            config.confidence == -1 -> skippedFailureReport(config, "no_reason")
            // An instance is skipped for "confidence_timeout" only when both conditions hold: the
            // deadline has passed and its confidence is below the waterfall threshold.
            isConfidenceLow(maxConfidenceTimeoutTimeStamp, config, confidenceThreshold) ->
                skippedFailureReport(config, "confidence_timeout")

            else -> {
                // Increment attempt position
                attemptPosition.getAndIncrement()
                // The counter is raised only for real attempts, so skipped instances don't count.
                // For example, skip, fail, fill gives a waterfall_attempt_position of 2.
                tryConfig(config, successAdapter, successConfiguration, attemptPosition, results)
            }
        }
    }

    private suspend fun tryConfig(
        config: WaterfallAdapterConfiguration,
        successAdapter: AtomicReference<Loadable>,
        successConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
        attemptPosition: AtomicInteger,
        results: AtomicReference<MutableMap<String, Any>>
    ): InternalInstanceResult.Attempted {
        return when (val loadResult = adapterLoader.load(config)) {
            is Either.Success -> {
                val adapterResult = loadResult.value
                XMediatorLogger.info(Category.waterfall) { "($uuid) ${config.name} instance success after ${adapterResult.latency} ms. CPM: ${config.ecpm}" }
                XMediatorLogger.debug(Category.waterfall) { "($uuid) ${config.name} creativeId: ${adapterResult.creativeId}" }
                // Once the adapter is set, isAdapterAlreadyFill turns true and the remaining
                // instances become Unused.
                successAdapter.set(adapterResult.adapter)
                successConfiguration.set(config)
                // The winning network, its eCPM and the load latency in milliseconds are stored as
                // the placement's waterfall result.
                statsRepository.addWaterfallResult(
                    StatsWaterfallResult(
                        placementId,
                        adType.value,
                        config.name,
                        config.ecpm,
                        adapterResult.latency.inMilliseconds()
                    )
                )
                // This reads the counter after the increment in resolveInstance, so the first
                // attempted instance records 1.
                results.get()["waterfall_attempt_position"] = attemptPosition.get()
                adapterResult.toSuccessReport(config)
            }
            is Either.Error -> {
                val adapterResult = loadResult.error
                XMediatorLogger.debug(Category.waterfall) { "($uuid) ${config.name} instance failed after ${adapterResult.latency} ms: ${adapterResult.adapterLoadError}" }
                // A failed load is only reported. The waterfall continues with the next instance
                // because no adapter was set.
                adapterResult.toFailureReport(config)
            }
        }
    }

    /**
     * The comparison is strict, so at exactly the deadline timestamp the instance is still
     * attempted.
     */
    private fun isConfidenceLow(
        maxConfidenceTimeoutTimeStamp: Long,
        config: WaterfallAdapterConfiguration,
        confidenceThreshold: Int
    ): Boolean = timeProvider.nowInMilliseconds() > maxConfidenceTimeoutTimeStamp
            && config.confidence < confidenceThreshold

    private fun isAdapterAlreadyFill(successAdapter: AtomicReference<Loadable>): Boolean =
        successAdapter.get() != null

    /**
     * Skipped instances report a zero duration, a Skipped load error carrying the given reason,
     * and null as the last argument.
     */
    private fun skippedFailureReport(
        config: WaterfallAdapterConfiguration,
        reason: String
    ) = InternalInstanceResult.Failure(
        config.toInstanceInformation(),
        Duration.ZERO,
        AdapterLoadError.Skipped(reason).toInstanceError(),
        null
    )

    private suspend fun createWaterfallRequest(
        bidResults: BidResult,
        customProperties: CustomProperties,
        stats: Map<String, Any>
    ): WaterfallRequest =
        waterfallRequestFactory.build(bidResults, customProperties, stats)

    /**
     * This entry point never resolves a waterfall. It always returns a RequestError holding
     * HttpError.Unexpected.
     */
    override suspend fun resolveFFI(
        bidResults: BidResult,
        customProperties: CustomProperties
    ): Either<WaterfallFailure, WaterfallLoaded> {
        return WaterfallFailure.RequestError(HttpError.Unexpected("Unexpected flow FFI")).error()
    }
}
