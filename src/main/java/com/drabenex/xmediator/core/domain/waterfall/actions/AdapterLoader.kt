/*
 * Turns one instance load into either an AdapterLoaderSuccess or an AdapterLoaderFailure, each
 * carrying the elapsed latency. load resolves the network wrapper by class name, creates the
 * loadable on the main dispatcher and waits for its first listener callback. Both outcome types
 * convert into the waterfall's InternalInstanceResult through the instance configuration.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the loaded adapter so it can be shown later. creativeId is whatever the adapter reported,
 * possibly null.
 */
internal class AdapterLoaderSuccess(
    val adapter: Loadable,
    val latency: Duration,
    val creativeId: String?,
) {
    fun toSuccessReport(config: WaterfallAdapterConfiguration) =
        InternalInstanceResult.Success(config.toInstanceInformation(), latency, creativeId)
}

internal class AdapterLoaderFailure(
    val adapterLoadError: AdapterLoadError,
    val latency: Duration,
) {
    /**
     * Keeps both the mapped InstanceError and the raw AdapterLoadError in the report.
     */
    fun toFailureReport(config: WaterfallAdapterConfiguration) =
        InternalInstanceResult.Failure(
            config.toInstanceInformation(),
            latency,
            adapterLoadError.toInstanceError(),
            adapterLoadError
        )
}

/**
 * Loads one waterfall instance: builds the adapter of the instance's network with the ad's
 * loadable factory and waits, on the main thread, for its load result. The instance's timeout,
 * when it has one, bounds the wait. An adapter that fails is destroyed.
 */
internal class AdapterLoader(
    private val adId: String,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity?>,
    private val loadableFactory: LoadableFactory,
    private val timeProvider: TimeProvider,
) {
    suspend fun load(config: WaterfallAdapterConfiguration): Either<AdapterLoaderFailure, AdapterLoaderSuccess> {
        val startTime = timeProvider.nowInMilliseconds()
        // A lambda, so each exit path measures the time up to that point, including the network
        // lookup and adapter creation.
        val latency = { Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - startTime) }

        val network = when (val result = cachingMediationNetworkWrapperProvider.get(config.classname)) {
            is Either.Error -> {
                XMediatorLogger.debug(Category.waterfall) { "($adId) ${config.name} network ${config.classname} not found" }
                // An unknown class name is reported as InvalidConfiguration, and no adapter is
                // created.
                return AdapterLoaderFailure(AdapterLoadError.InvalidConfiguration, latency()).error()
            }

            is Either.Success -> result.value.initializableNetwork
        }

        // Creation, listener setup, load and destroy all run on the main dispatcher.
        return withContext(coroutineDispatchers.main) {
            val loadable = when (
                val result = loadableFactory.create(
                    network,
                    config.params,
                    application,
                    WeakReference(activityWeakReference.get())
                )
            ) {
                is Either.Error -> return@withContext AdapterLoaderFailure(result.error, latency()).error()
                is Either.Success -> result.value
            }

            // A null timeout means an unbounded wait. On timeout, withTimeoutOrNull cancels the
            // wait and returns null, which becomes Timeout.
            val loadResult = withTimeoutOrNull(config.timeout ?: Long.MAX_VALUE) { loadAdapter(loadable) }
                ?: AdapterLoadError.Timeout.error()

            when (loadResult) {
                is Either.Success -> AdapterLoaderSuccess(loadable, latency(), loadResult.value).success()
                is Either.Error -> {
                    // The listener is cleared before destroy, so late callbacks from the failed
                    // adapter reach nothing.
                    loadable.setLoadListener(null)
                    loadable.destroy()
                    AdapterLoaderFailure(loadResult.error, latency()).error()
                }
            }
        }
    }

    /**
     * Only the first answer of the adapter counts.
     */
    private suspend fun loadAdapter(loadable: Loadable): Either<AdapterLoadError, String?> =
        suspendCancellableCoroutine { continuation ->
            loadable.setLoadListener(object : LoadableListener {
                override fun onLoaded(creativeId: String?) {
                    // The isActive check drops a second callback and any callback after the
                    // timeout has cancelled the wait.
                    if (continuation.isActive) continuation.resume(creativeId.success())
                }

                override fun onFailedToLoad(adapterLoadError: AdapterLoadError) {
                    if (continuation.isActive) continuation.resume(adapterLoadError.error())
                }
            })
            // load is called only after the listener is set, so a callback made synchronously
            // inside load is still caught.
            loadable.load()
        }
}
