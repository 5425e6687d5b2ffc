/*
 * Loads network banners for one placement and shows each in a view that lasts across loads.
 * reload() asks for bids on the io dispatcher, resolves the waterfall on the main scope, then goes
 * to onFill, onNoFill or onRequestFailed, and each of these may start a later reload through the
 * autorefresh timer or retryLoad. BannerLifecycleHandler lets one load run at a time and owns the
 * current network adapter, while BannerAdapterShowListener carries that adapter's events to
 * tracking and the listener. destroy() stops all of it.
 */
package com.drabenex.xmediator.core.api

import android.view.View
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.EmbeddableInflaterDefault
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.core.AppVisibilityAwareTimer
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.RetryLoad
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.toPublic
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.getNetworkName
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A banner for one placement. Its view stays the same across loads: each loaded network banner
 * replaces the previous one inside it. After a load the banner reloads itself when the waterfall
 * sets an autorefresh time, and after a failed load when a retry configuration is given.
 */
class Banner internal constructor(
    private val placementId: String,
    internal val uuid: String,
    private val embeddableInflater: EmbeddableInflaterDefault,
    private val resolveWaterfallUseCase: ResolveWaterfallInterface,
    private val autorefreshTimer: Timer,
    private var autorefreshTime: AutorefreshTime,
    private val bannerLifecycleHandler: BannerLifecycleHandler,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val getBidsUseCase: GetBidsDefault,
    retryLoadConfiguration: RetryLoadConfiguration?,
    private val notifierProvider: AdNotifierProvider,
    private val logger: AdTypeLogger
) {

    /**
     * Sizes are in dp. EmbeddableInflaterDefault multiplies them by the screen density, so Phone
     * on a density of 2 gives a 640 by 100 pixel view.
     */
    enum class Size(val width: Int, val height: Int) {
        Phone(320, 50),
        Tablet(728, 90),
        Mrec(300, 250)
    }

    interface Listener {
        fun onLoaded(banner: Banner, loadResult: LoadResult) {}
        fun onFailedToLoad(banner: Banner, error: LoadError, loadResult: LoadResult?) {}
        fun onImpression(banner: Banner, impressionData: ImpressionData) {}
        fun onClicked(banner: Banner) {}
    }

    /**
     * Read at each callback, so it can be swapped or cleared at any time; while it is null the
     * events are dropped.
     */
    var listener: Listener? = null

    /**
     * The view to add to the app's layout. It is empty until the first load succeeds.
     */
    val view: View get() = embeddableInflater.view

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope. The main dispatcher
     * means waterfall results and listener calls run on the main thread. destroy() cancels the
     * scope, which stops a load in flight.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatchers.main)
    /**
     * Null without a retry configuration. Its timer shares the banner's scope, so destroy() also
     * stops a pending retry.
     */
    private val retryLoad: RetryLoad? = retryLoadConfiguration?.let {
        RetryLoad(it, AppVisibilityAwareTimer(scope = coroutineScope, name = "Retry", tag = uuid))
    }
    private var customProperties = CustomProperties()

    init {
        log { "Banner created for waterfall: $placementId" }
    }

    /**
     * The custom properties are kept for the reloads that autorefresh and retry start.
     */
    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) {
        log { "Called Banner#load()" }
        // Set before reload() so the waterfall request of this load reads these properties.
        this.customProperties = customProperties
        reload()
    }

    fun destroy() {
        log { "Called Banner#destroy()" }
        // Timers are cancelled before the scope, so no scheduled reload fires. The handler then
        // releases the current adapter and makes later startLoad calls return false, and clear()
        // empties the view.
        autorefreshTimer.cancel()
        retryLoad?.reset()
        coroutineScope.cancel()
        bannerLifecycleHandler.destroy()
        embeddableInflater.clear()
    }

    private fun reload() {
        // A load() or timer reload that arrives while a load runs, or after destroy(), is logged
        // and dropped.
        if (!bannerLifecycleHandler.startLoad()) {
            log(Level.ERROR) { "Cannot perform load. Banner is loading or destroyed." }
            return
        }
        // A load started by hand cancels a pending autorefresh, so the two loads do not overlap.
        autorefreshTimer.cancel()
        coroutineScope.launch {
            // Bidding runs on the io dispatcher; the waterfall step and everything after it resume
            // on the main dispatcher.
            val bidResult = withContext(coroutineDispatchers.io) {
                log { "Called Banner#bidding" }
                getBidsUseCase()
            }
            val waterfallResult = resolveWaterfallUseCase(bidResult, customProperties)
            // The load is marked finished before its outcome is handled, so a listener that calls
            // load() from onLoaded or onFailedToLoad is not rejected.
            bannerLifecycleHandler.finishLoad()
            onWaterfallResult(waterfallResult)
        }
    }

    private fun onWaterfallResult(result: Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>) {
        when (result) {
            is Either.Success -> {
                // Only a successful request updates the refresh time. After a request failure the
                // previous waterfall's time is still used.
                autorefreshTime = AutorefreshTime.from(result.value.loadResult)
                // A success whose adapter is not a BannerAdapter is handled as no fill.
                val adapter = result.value.adapter as? BannerAdapter
                if (adapter != null) onFill(adapter, result.value.loadResult) else onNoFill(result.value.loadResult)
            }

            is Either.Error -> onRequestFailed(result.error.httpError)
        }
    }

    private fun onFill(adapter: BannerAdapter, loadResult: InternalLoadResult) {
        log(Level.INFO) { "Banner Loaded - Network: ${getNetworkName(loadResult)}" }
        // A fill ends the retry sequence, and replaceAdapter releases the previous network banner
        // before keeping this one.
        retryLoad?.reset()
        bannerLifecycleHandler.replaceAdapter(adapter)
        val adNotifier = notifierProvider.get(loadResult)
        adNotifier.onLoad()
        // Impressions come from the network only when the adapter reports them and the toggle for
        // that network is on. Otherwise an impression is counted right after onLoaded.
        val networkImpression = adapter.networkImpressionAware &&
            XMediatorToggles.trackNetworkSdkImpressionEnabled(getNetworkName(loadResult))
        // Set before the view is inflated, so events the network sends once its view is attached
        // reach tracking.
        adapter.showListener = BannerAdapterShowListener(loadResult, adNotifier, networkImpression)
        // The banner counts as shown once its view is in the banner's view.
        adNotifier.onShow()
        // With a null adapter view nothing is inflated, and the banner's view keeps its current
        // content.
        adapter.view?.let { embeddableInflater.inflate(it) }
        listener?.onLoaded(this, loadResult.toPublic())
        if (!networkImpression) notifyImpression(loadResult, adNotifier)
        scheduleAutorefresh()
    }

    private fun onNoFill(loadResult: InternalLoadResult) {
        log(Level.INFO) { "Banner No Fill" }
        onFailed(LoadError.NoFill, loadResult)
    }

    private fun onRequestFailed(httpError: HttpError) {
        log(Level.INFO) { "Banner Request Failed - Http error: ${httpError.message}" }
        onFailed(LoadError.RequestFailed(httpError), null)
    }

    /**
     * Without a retry configuration a failed load waits for the next autorefresh, if any.
     */
    private fun onFailed(loadError: LoadError, loadResult: InternalLoadResult?) {
        listener?.onFailedToLoad(this, loadError, loadResult?.toPublic())
        // A retry configuration takes precedence: retryLoad decides when to reload, and
        // autorefresh is not scheduled.
        if (retryLoad != null) retryLoad.invoke { reload() } else scheduleAutorefresh()
    }

    private fun scheduleAutorefresh() {
        (autorefreshTime as? AutorefreshTime.Every)?.let {
            autorefreshTimer.schedule(it.milliseconds) { reload() }
        }
    }

    private fun notifyImpression(loadResult: InternalLoadResult, adNotifier: AdNotifier) {
        adNotifier.notifyImpression()
        // Tracking is told even when ImpressionData.from returns null for a result without a
        // successful instance; only the listener call is skipped.
        ImpressionData.from(loadResult.toPublic(), placementId)?.let {
            listener?.onImpression(this, it)
        }
    }

    private fun log(level: Level = Level.INFO, message: () -> String) = logger.log(level, message)

    /**
     * Bridges the shown network banner's events to tracking and the public listener.
     */
    private inner class BannerAdapterShowListener(
        private val loadResult: InternalLoadResult,
        private val adNotifier: AdNotifier,
        private val networkImpression: Boolean
    ) : AdapterShowListener {
        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            log { "Received showListener#onFailedToShow" }
            // This failure goes to tracking only; the public listener is not told.
            val showError = when (adapterShowError) {
                is AdapterShowError.ShowFailed -> ShowError.ShowFailed(
                    adapterShowError.adapterCode,
                    adapterShowError.errorName
                )
            }
            adNotifier.notifyImpressionError(showError)
        }

        override fun onShowed() {
            log { "Received showListener#onShowed - Network: ${getNetworkName(loadResult)}" }
        }

        override fun onNetworkImpression() {
            log { "Received showListener#onNetworkImpression" }
            // Ignored when the impression was already counted at load, so the load-time count and
            // a network report do not both happen.
            if (networkImpression) notifyImpression(loadResult, adNotifier)
        }

        override fun onClicked() {
            log { "Received showListener#onClicked" }
            // Clicks go to tracking first, then to the listener along with the outer Banner.
            adNotifier.notifyClick()
            listener?.onClicked(this@Banner)
        }

        override fun onDismissed() {
            log { "Received showListener#onDismissed" }
        }
    }
}
