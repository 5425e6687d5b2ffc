/*
 * Walks a waterfall of adapter configurations in list order and produces one result per
 * configuration. For each entry, resolveInstance takes the first matching case: already filled,
 * skipped by confidence, reused from a previous success, or loaded through AdapterLoader. A
 * success is published through the caller's atomic references, which later entries read, and the
 * caller also shares the attempt counter and the results map. stop() may be called while resolve
 * runs, and it returns the results collected so far.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import com.drabenex.xmediator.core.domain.core.Duration
import kotlinx.coroutines.isActive
import okhttp3.internal.toImmutableList

/**
 * uuid appears in every log line from this resolver, next to the lifecycle id.
 */
internal class WaterfallInstanceResolver(
    private val timeProvider: TimeProvider,
    private val adapterLoader: AdapterLoader,
    internal val uuid: String,
) {
    /**
     * Set by stop() and never reset; resolve reads it only when deciding whether to keep each
     * result.
     */
    private var stopped: Boolean = false
    /**
     * Shared between resolve and stop, so stop can hand back partial results while resolve is
     * still iterating.
     */
    private val instanceResults: MutableList<InternalInstanceResult> = mutableListOf()
    internal suspend fun resolve(
        lifecycleId: String,
        instances: List<WaterfallAdapterConfiguration>,
        successAdapter: AtomicReference<Loadable>,
        successConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
        maxConfidenceTimeout: Long,
        confidenceThreshold: Int,
        attemptPosition: AtomicInteger,
        results: AtomicReference<MutableMap<String, Any>>,
        previousSuccessInstance: PreviousSuccessInstance? = null,
    ): List<InternalInstanceResult> {
        // Cleared first so a second call on the same resolver returns only its own results.
        instanceResults.clear()
        instances.forEach { config ->
            val result = resolveInstance(
                lifecycleId = lifecycleId,
                successAdapter = successAdapter,
                successConfiguration = successConfiguration,
                config = config,
                maxConfidenceTimeout = maxConfidenceTimeout,
                confidenceThreshold = confidenceThreshold,
                attemptPosition = attemptPosition,
                results = results,
                previousSuccessInstance = previousSuccessInstance,
            )
            /**
             * Avoid adding to the result list if the resolver was stopped and the coroutine is cancelled
             */
            if (!stopped || coroutineContext.isActive) instanceResults.add(result)
        }
        return instanceResults.toImmutableList()
    }

    /**
     * Returns the results gathered so far; the loop in resolve keeps iterating, and the flag only
     * affects whether later results are kept.
     */
    internal fun stop() = run {
        stopped = true
        instanceResults.toImmutableList()
    }

    private suspend fun resolveInstance(
        lifecycleId: String,
        successAdapter: AtomicReference<Loadable>,
        successConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
        config: WaterfallAdapterConfiguration,
        maxConfidenceTimeout: Long,
        confidenceThreshold: Int,
        attemptPosition: AtomicInteger,
        results: AtomicReference<MutableMap<String, Any>>,
        previousSuccessInstance: PreviousSuccessInstance?,
    ): InternalInstanceResult {
        // Branches are checked in order and the first match wins, so a filled adapter hides every
        // later rule; for example, once the second entry loads, the third and later entries become
        // Unused with no load and no counter change.
        return when {
            isAdapterAlreadyFill(successAdapter) -> {
                InternalInstanceResult.Unused(config.toInstanceInformation())
            }

            // A confidence of -1 is skipped at any time, unlike the deadline-based rule below.
            config.confidence == -1 -> {
                skippedFailureReport(config = config, reason = "no_reason")
            }

            // Skips only once the clock has passed maxConfidenceTimeout and the confidence is
            // under the threshold; with threshold 50 and the deadline passed, confidence 30 is
            // skipped while 60 still loads. Skipped entries do not advance attemptPosition.
            isConfidenceLow(
                maxConfidenceTimeout = maxConfidenceTimeout,
                config = config,
                confidenceThreshold = confidenceThreshold,
            ) -> {
                skippedFailureReport(config = config, reason = "confidence_timeout")
            }

            // Reuses the earlier successful adapter instead of loading again: it counts as an
            // attempt, fills the shared references, records the position and reports the stored
            // latency, so every later entry turns Unused.
            config.id == previousSuccessInstance?.configuration?.id -> {
                attemptPosition.getAndIncrement()
                successAdapter.set(previousSuccessInstance.adapter)
                successConfiguration.set(previousSuccessInstance.configuration)
                results.get()["waterfall_attempt_position"] = attemptPosition.get()
                InternalInstanceResult.Success(
                    information = previousSuccessInstance.configuration.toInstanceInformation(),
                    latency = previousSuccessInstance.latency,
                    null,
                )
            }

            else -> {
                // The counter advances before the load, so a failure still uses up a position;
                // starting from 0, a skipped entry, then a failed one, then a successful one ends
                // at position 2.
                attemptPosition.getAndIncrement()
                tryConfig(
                    lifecycleId = lifecycleId,
                    config = config,
                    successAdapter = successAdapter,
                    successConfiguration = successConfiguration,
                    attemptPosition = attemptPosition,
                    results = results,
                )
            }
        }
    }

    private suspend fun tryConfig(
        lifecycleId: String,
        config: WaterfallAdapterConfiguration,
        successAdapter: AtomicReference<Loadable>,
        successConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
        attemptPosition: AtomicInteger,
        results: AtomicReference<MutableMap<String, Any>>,
    ): InternalInstanceResult.Attempted {
        // The load result decides the report; an error leaves the shared references untouched, so
        // the next entry is tried.
        return when (val result = adapterLoader.load(config)) {
            is Either.Success -> {
                XMediatorLogger.info(Category.waterfall) { "(lid:($lifecycleId) ($uuid) ${config.name} instance success after ${result.value.latency} ms. CPM: ${config.ecpm}" }
                XMediatorLogger.debug(Category.waterfall) { "(lid:($lifecycleId) ($uuid) ${config.name} creativeId: ${result.value.creativeId}" }
                successAdapter.set(result.value.adapter)
                successConfiguration.set(config)
                // The position is written to the results map only on success, so it reflects the
                // attempt that filled.
                results.get()["waterfall_attempt_position"] = attemptPosition.get()
                result.value.toSuccessReport(config = config)
            }

            is Either.Error -> {
                XMediatorLogger.debug(Category.waterfall) { "(lid:($lifecycleId) ($uuid) ${config.name} instance failed after ${result.error.latency} ms: ${result.error.adapterLoadError}" }
                result.error.toFailureReport(config = config)
            }
        }
    }

    /**
     * Any non-null adapter counts, including one set by the reuse branch or set before resolve
     * began.
     */
    private fun isAdapterAlreadyFill(successAdapter: AtomicReference<Loadable>) =
        successAdapter.get() != null

    private fun isConfidenceLow(
        maxConfidenceTimeout: Long,
        config: WaterfallAdapterConfiguration,
        confidenceThreshold: Int,
    ) =
        timeProvider.nowInMilliseconds() > maxConfidenceTimeout && config.confidence < confidenceThreshold

    /**
     * Builds the Failure used by both skip branches, wrapping AdapterLoadError.Skipped with the
     * given reason.
     */
    private fun skippedFailureReport(
        config: WaterfallAdapterConfiguration,
        reason: String,
    ) =
        InternalInstanceResult.Failure(
            information = config.toInstanceInformation(),
            latency = Duration.ZERO, // A skipped instance isn't evaluated, so it takes no time
            error = AdapterLoadError.Skipped(reason = reason).toInstanceError(),
        )
}
