/*
 * Runs one fullscreen ad (interstitial or rewarded) through load, show and destroy, and checks
 * each step against a FullscreenStateMachine that turns away calls made in the wrong order. load
 * starts a coroutine on the main dispatcher that gets its result by one of three routes:
 * resolveShowableAd when the refactor toggle is on, an ad already held by AdBufferService, or
 * fresh bidding on the IO dispatcher followed by waterfall resolution. Each result goes to a fill,
 * no-fill or request-failed handler that moves the state on and calls loadListener. On fill the
 * class keeps either an InterstitialAdapter or a ShowableAd and attaches inner listeners that pass
 * show, impression, click, dismiss and reward events to the public listeners and the AdNotifier.
 * tearDownAdapter cancels the coroutine scope and releases whichever ad object the toggle selects.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.domain.buffer.AdBufferService
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.entities.toPrebiddingResult
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.rewarded.states.FullscreenAction
import com.drabenex.xmediator.core.domain.rewarded.states.FullscreenStateMachine
import com.drabenex.xmediator.core.domain.rewarded.states.LoadedState
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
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

internal class Fullscreen(
    internal val uuid: String,
    private val placementId: String,
    private val adType: AdType,
    private val resolveWaterfall: ResolveWaterfallInterface,
    private val dispatchers: CoroutineDispatchers,
    private val getBidsDefault: GetBidsDefault,
    private val adTypeLogger: AdTypeLogger,
    private val adNotifierProvider: AdNotifierProvider,
    private val adBufferService: AdBufferService,
    private val resolveShowableAd: ResolveShowableAd
) {

    /**
     * Stays null until a fill; it is set from adNotifierProvider.get on the default path and from
     * getFFI on the refactor path. Every tracking call uses a safe call, so events before a fill
     * are not tracked.
     */
    private var adNotifier: AdNotifier? = null
    /**
     * Set only on the default (non-refactor) fill path, and cleared again by tearDownAdapter.
     */
    internal var adapter: InterstitialAdapter? = null
    /**
     * Callbacks handed to the state machine. They report LoadError.AlreadyUsed and ShowError
     * AlreadyUsed, NotRequested and Loading. FullscreenStateMachine decides which one runs for a
     * rejected action.
     */
    private val stateMachine = FullscreenStateMachine(
        { notifyLoadErrorAlreadyUsed() },
        { notifyShowError(ShowError.AlreadyUsed) },
        { notifyShowError(ShowError.NotRequested) },
        { notifyShowError(ShowError.Loading) },
    )
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the main dispatcher
     * means listener callbacks run on main. Once tearDownAdapter cancels this scope, coroutines
     * launched in it no longer run.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatchers.main)

    internal var loadListener: LoadListener? = null
    internal var rewardListener: RewardListener? = null
    internal var showListener: ShowListener? = null
    internal val currentState: StateMachine.BaseState<FullscreenAction> get() = stateMachine.state
    /**
     * True only while the state is LoadedState. It does not check whether the adapter or
     * showableAd is still ready.
     */
    internal val isReady: Boolean get() = currentState is LoadedState

    /**
     * Used only when the refactor toggle is on. It holds the loaded ad from onFill until
     * tearDownRefactor.
     */
    private var showableAd: ShowableAd? = null

    init {
        log { "${adType.longName} created for waterfall: $placementId" }
    }

    fun load(customProperties: CustomProperties = CustomProperties()) {
        log { "Called ${adType.longName}#load()" }
        val machine = stateMachine.stateMachine
        // transition returns null when Load is not allowed from the current state. The new state
        // is stored before the coroutine starts, so a second load call made while loading is
        // judged against it.
        val newState = machine.state.transition(FullscreenAction.Load)
        if (newState != null) {
            machine.state = newState
            coroutineScope.launch {
                // The same toggle is read again in show and tearDownAdapter. It must give the same
                // answer there, because each route fills a different field (showableAd here,
                // adapter below).
                if (XMediatorToggles.isFullscreenRefactorEnabled) {
                    val result = resolveShowableAd(customProperties, loadListener)
                    onResult(result)
                    return@launch
                }
                // A buffered ad skips bidding, but onPrebiddingFinished still fires with the
                // buffered bid result, so listeners see the same sequence of callbacks either way.
                adBufferService.getAdBuffered(placementId, adType)?.let { buffer ->
                    loadListener?.onPrebiddingFinished(buffer.bidResult.toPrebiddingResult())
                    onWaterfallResult(buffer.waterfallResult)
                    return@launch
                }
                // Bidding runs on the IO dispatcher, and the coroutine resumes on main before it
                // notifies listeners and resolves the waterfall.
                val bidResult = withContext(dispatchers.io) {
                    log { "Called ${adType.longName}#bidding" }
                    getBidsDefault()
                }
                loadListener?.onPrebiddingFinished(bidResult.toPrebiddingResult())
                val waterfallResult = resolveWaterfall(bidResult, customProperties)
                onWaterfallResult(waterfallResult)

            }
        } else {
            // Rejected loads are passed to the state machine, which may call
            // notifyLoadErrorAlreadyUsed through the callbacks above.
            machine.onInvalidTransition(machine.state, FullscreenAction.Load)
        }
    }

    /**
     * Does no state check of its own; both branches do the Show transition themselves.
     */
    fun show(activity: Activity) {
        log { "Called ${adType.longName}#show()" }
        if (XMediatorToggles.isFullscreenRefactorEnabled) {
            showRefactor(activity)
            return
        }
        showDefault(activity)
    }

    private fun showDefault(activity: Activity) {
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(FullscreenAction.Show)
        if (newState != null) {
            // The state moves to the showing state before readiness is checked, so the
            // FailedToShow transition below starts from that state.
            machine.state = newState
            // The show attempt is tracked even when the adapter then turns out not to be ready.
            adNotifier?.onShow()
            // A null adapter gives null here, which is not true, so it is treated as not ready and
            // takes the failure branch.
            if (adapter?.isReady() == true) {
                adapter?.show(activity)
            } else {
                val failedState = machine.state.transition(FullscreenAction.FailedToShow)
                if (failedState != null) {
                    machine.state = failedState
                    // A loaded ad that is no longer ready is reported as
                    // ShowError.NoLongerAvailable, to both the tracker and showListener.
                    adNotifier?.notifyImpressionError(ShowError.NoLongerAvailable)
                    showListener?.onFailedToShow(ShowError.NoLongerAvailable)
                    // After a failed show the adapter is released and the coroutine scope
                    // cancelled.
                    tearDownAdapter()
                } else {
                    machine.onInvalidTransition(machine.state, FullscreenAction.FailedToShow)
                }

            }
        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.Show)
        }

    }

    /**
     * Same flow as showDefault, but it checks and shows showableAd, which only the refactor load
     * path fills.
     */
    private fun showRefactor(activity: Activity) {
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(FullscreenAction.Show)
        if (newState != null) {
            machine.state = newState
            adNotifier?.onShow()
            if (showableAd?.isReady() == true) {
                showableAd?.show(activity)
            } else {
                val failedState = machine.state.transition(FullscreenAction.FailedToShow)
                if (failedState != null) {
                    machine.state = failedState
                    adNotifier?.notifyImpressionError(ShowError.NoLongerAvailable)
                    showListener?.onFailedToShow(ShowError.NoLongerAvailable)
                    tearDownAdapter()
                } else {
                    machine.onInvalidTransition(machine.state, FullscreenAction.FailedToShow)
                }
            }

        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.Show)
        }
    }

    fun destroy() {
        log { "Called ${adType.longName}#destroy()" }
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(FullscreenAction.Destroy)
        if (newState != null) {
            machine.state = newState
            // Releases the ad only when the state machine accepts Destroy. Otherwise
            // onInvalidTransition handles the call.
            tearDownAdapter()
        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.Destroy)
        }
    }

    /**
     * Handles refactor-path results. Success goes to onFill; an error goes to onNoFill or
     * onRequestFailed depending on the WaterfallFailure subtype.
     */
    private fun onResult(result: Either<WaterfallFailure, ShowableAd>) {
        when (result) {
            is Either.Success -> {
                onFill(result.value)
            }

            is Either.Error<WaterfallFailure, ShowableAd> -> {
                when (result.error) {
                    is WaterfallFailure.NoFill -> {
                        onNoFill(result.error.loadResult)
                    }

                    is WaterfallFailure.RequestError -> {
                        onRequestFailed(result.error.httpError)
                    }
                }
            }
        }

    }

    /**
     * Handles default-path results. A Success with an adapter is a fill. A Success whose adapter
     * is null counts as no fill but still carries a loadResult for the listener. An Error means
     * the request failed and carries an httpError.
     */
    private fun onWaterfallResult(resolveWaterfallResult: Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>) {
        if (resolveWaterfallResult is Either.Success && resolveWaterfallResult.value.adapter != null) {
            onWaterfallFill(resolveWaterfallResult)
        } else if (resolveWaterfallResult is Either.Success && resolveWaterfallResult.value.adapter == null) {
            onWaterfallNoFill(resolveWaterfallResult)
        } else if (resolveWaterfallResult is Either.Error) {
            onWaterfallRequestFailed(resolveWaterfallResult)
        }
    }

    private fun onFill(showableAd: ShowableAd) {
        log(Level.INFO) {
            "${adType.longName} (lid:${showableAd.loadResult.lifecycleId}) Loaded - Network: ${getNetworkName(showableAd.loadResult)}"
        }
        val machine = stateMachine.stateMachine
        // The Fill transition must succeed before any field is set, so a late fill arriving after
        // destroy does not keep an ad.
        val newState = machine.state.transition(FullscreenAction.Fill)
        if (newState != null) {
            machine.state = newState
            adNotifier = adNotifierProvider.getFFI(showableAd.waterfallLoaded)
            adNotifier?.onLoad()
            // Stored after the state is already LoadedState and before loadListener.onLoaded runs.
            this.showableAd = showableAd
            loadListener?.onLoaded(showableAd.loadResult.toPublic())
            // The FFI show listener keeps waterfallLoaded, so later events can report that load's
            // result and lifecycle id.
            this.showableAd?.showListener = FullscreenAdapterShowListenerFFI(showableAd.waterfallLoaded)
            this.showableAd?.rewardListener = FullscreenAdapterRewardListener()
        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.Fill)
        }


    }

    private fun onNoFill(loadResult: InternalLoadResult) {
        log(Level.INFO) { "${adType.longName} (lid:${loadResult.lifecycleId}) No Fill" }
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(FullscreenAction.NoFill)
        if (newState != null) {
            machine.state = newState
            loadListener?.onFailedToLoad(LoadError.NoFill, loadResult.toPublic())
        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.NoFill)
        }
    }

    private fun onRequestFailed(httpError: HttpError) {
        log(Level.INFO) { "${adType.longName} Request Failed - Http error: ${httpError.message}" }
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(FullscreenAction.RequestFailed)
        if (newState != null) {
            machine.state = newState
            loadListener?.onFailedToLoad(LoadError.RequestFailed(httpError), null)
        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.RequestFailed)
        }
    }

    private fun onWaterfallFill(resolveWaterfallResult: Either.Success<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>) {
        log(Level.INFO) { "${adType.longName} Loaded - Network: ${getNetworkName(resolveWaterfallResult)}" }
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(FullscreenAction.Fill)
        if (newState != null) {
            machine.state = newState
            // Chooses the notifier from the waterfall loadResult, unlike onFill, which uses getFFI
            // with waterfallLoaded.
            adNotifier = adNotifierProvider.get(resolveWaterfallResult.value.loadResult)
            adNotifier?.onLoad()
            // Unchecked cast: an adapter that is not an InterstitialAdapter throws
            // ClassCastException here, after the state has already moved to the fill state.
            adapter = resolveWaterfallResult.value.adapter as InterstitialAdapter
            loadListener?.onLoaded(resolveWaterfallResult.value.loadResult.toPublic())
            adapter?.setShowListener(
                FullscreenAdapterShowListener(
                    resolveWaterfallResult.value.loadResult
                )
            )
            // A reward listener is attached only for REWARDED ads whose adapter also implements
            // RewardedAdapter; the is-check also smart-casts the adapter for the call below.
            if (adType == AdType.REWARDED && resolveWaterfallResult.value.adapter is RewardedAdapter)
                resolveWaterfallResult.value.adapter.setRewardListener(
                    FullscreenAdapterRewardListener()
                )
        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.Fill)
        }

    }

    private fun onWaterfallNoFill(resolveWaterfallResult: Either.Success<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>) {
        log(Level.INFO) { "${adType.longName} No Fill" }
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(FullscreenAction.NoFill)
        if (newState != null) {
            machine.state = newState
            // No fill still passes the public load result, so callers can inspect the waterfall
            // that ran.
            loadListener?.onFailedToLoad(
                LoadError.NoFill,
                resolveWaterfallResult.value.loadResult.toPublic()
            )
        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.NoFill)
        }
    }

    private fun onWaterfallRequestFailed(resolveWaterfallResult: Either.Error<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>) {
        log(Level.INFO) {
            "${adType.longName} Request Failed - Http error: ${resolveWaterfallResult.error.httpError.message}"
        }
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(FullscreenAction.RequestFailed)
        if (newState != null) {
            machine.state = newState
            // A request failure has no load result, so null goes as the second argument.
            loadListener?.onFailedToLoad(
                LoadError.RequestFailed(resolveWaterfallResult.error.httpError),
                null
            )
        } else {
            machine.onInvalidTransition(machine.state, FullscreenAction.RequestFailed)
        }
    }

    /**
     * The tracker is always told about an impression. showListener.onImpression runs only when
     * ImpressionData.from returns non-null for this result.
     */
    private fun notifyImpression(result: InternalLoadResult) {
        adNotifier?.notifyImpression()
        ImpressionData.from(result.toPublic(), placementId)?.let {
            showListener?.onImpression(it)
        }
    }

    /**
     * Called by the state machine when load is attempted on an instance that has already been
     * used.
     */
    private fun notifyLoadErrorAlreadyUsed() {
        log(Level.ERROR) { "Cannot perform load. ${adType.longName} already used." }
        loadListener?.onFailedToLoad(LoadError.AlreadyUsed, null)
    }

    private fun notifyShowError(showError: ShowError, loadResult: InternalLoadResult? = null) {
        logShowError(showError, loadResult)
        showListener?.onFailedToShow(showError)
    }

    /**
     * Adds the network name only when the load result has a success entry. For example, a name
     * "Foo" gives the prefix "Network: Foo "; with no name the prefix is an empty string.
     */
    private fun logShowError(showError: ShowError, loadResult: InternalLoadResult?) {
        val networkName = loadResult?.successResultOrNull()?.information?.name
        val networkPart = "Network: $networkName ".takeIf { networkName != null }.orEmpty()
        log { "${networkPart}${adType.longName} Failed to show - Error: $showError" }
    }

    private fun tearDownAdapter() {
        // The scope is cancelled first, so a load coroutine still running cannot deliver a result
        // after the ad is released.
        coroutineScope.cancel()
        if (XMediatorToggles.isFullscreenRefactorEnabled) {
            tearDownRefactor()
            return
        }
        // Listeners are cleared before destroy, so late callbacks from the network adapter do not
        // reach this object.
        adapter?.setLoadListener(null)
        adapter?.setShowListener(null)
        (adapter as? RewardedAdapter)?.setRewardListener(null)
        adapter?.destroy()
        adapter = null
    }

    private fun tearDownRefactor() {
        showableAd?.destroy()
        showableAd = null
    }

    /**
     * The message is a lambda, so the string is built only if the logger uses it.
     */
    private fun log(level: Level = Level.INFO, message: () -> String) = adTypeLogger.log(level, message)

    /**
     * Show listener for the default path; it keeps the loadResult captured at fill for logging and
     * impression data.
     */
    private inner class FullscreenAdapterShowListener(
        private val loadResult: InternalLoadResult
    ) : AdapterShowListener {
        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            log { "Received showListener#onFailedToShow" }
            val machine = stateMachine.stateMachine
            val newState = machine.state.transition(FullscreenAction.FailedToShow)
            if (newState != null) {
                machine.state = newState
                // Turns the adapter's error into the public ShowError, keeping its adapterCode and
                // errorName.
                val showError = when (adapterShowError) {
                    is AdapterShowError.ShowFailed -> ShowError.ShowFailed(
                        adapterShowError.adapterCode,
                        adapterShowError.errorName
                    )
                }
                adNotifier?.notifyImpressionError(showError)
                // notifyShowError logs with the network name from loadResult and then calls
                // showListener.onFailedToShow.
                notifyShowError(showError, loadResult)
                tearDownAdapter()
            } else {
                machine.onInvalidTransition(machine.state, FullscreenAction.FailedToShow)
            }
        }

        override fun onShowed() {
            log { "Received showListener#onShowed - Network: ${getNetworkName(loadResult)}" }
            showListener?.onShowed()
            // When network-SDK impression tracking is enabled for this network,
            // onNetworkImpression counts the impression; otherwise it is counted here. Only one of
            // the two callbacks reports an impression for a given network setting.
            if (!XMediatorToggles.trackNetworkSdkImpressionEnabled(getNetworkName(loadResult))) {
                notifyImpression(loadResult)
            }
        }

        override fun onNetworkImpression() {
            log { "Received showListener#onNetworkImpression" }
            if (XMediatorToggles.trackNetworkSdkImpressionEnabled(getNetworkName(loadResult))) {
                notifyImpression(loadResult)
            }
        }

        override fun onClicked() {
            log { "Received showListener#onClicked" }
            adNotifier?.notifyClick()
            showListener?.onClicked()
        }

        // Dismiss moves the state on before the public callback fires.
        override fun onDismissed() {
            log { "Received showListener#onDismissed" }
            val machine = stateMachine.stateMachine
            val newState = machine.state.transition(FullscreenAction.Dismissed)
            if (newState != null) {
                machine.state = newState
                showListener?.onDismissed()
                // An interstitial is released at once. Other ad types only lose their load and
                // show listeners; the adapter and its reward listener stay until destroy.
                if (adType == AdType.INTERSTITIAL) {
                    tearDownAdapter()
                } else {
                    adapter?.setLoadListener(null)
                    adapter?.setShowListener(null)
                }
            } else {
                machine.onInvalidTransition(machine.state, FullscreenAction.Dismissed)
            }
        }
    }

    /**
     * Show listener for the refactor path. It reads the load result from waterfallLoaded at each
     * event and tags every log with its lifecycle id.
     */
    private inner class FullscreenAdapterShowListenerFFI(
        private val waterfallLoaded: WaterfallLoaded
    ) : AdapterShowListener {
        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            log { "(lid:${waterfallLoaded.mutableLoadResult.lifecycleId}) Received showListener#onFailedToShow" }
            val machine = stateMachine.stateMachine
            val newState = machine.state.transition(FullscreenAction.FailedToShow)
            if (newState != null) {
                machine.state = newState
                val showError = when (adapterShowError) {
                    is AdapterShowError.ShowFailed -> ShowError.ShowFailed(
                        adapterShowError.adapterCode,
                        adapterShowError.errorName
                    )
                }
                adNotifier?.notifyImpressionError(showError)
                // Passes the load result so the failure log can name the network.
                notifyShowError(showError, waterfallLoaded.mutableLoadResult)
                tearDownAdapter()
            } else {
                machine.onInvalidTransition(machine.state, FullscreenAction.FailedToShow)
            }
        }

        override fun onShowed() {
            log { "(lid:${waterfallLoaded.mutableLoadResult.lifecycleId}) Received showListener#onShowed" }
            showListener?.onShowed()
            // Same impression rule as the default listener: onShowed counts the impression only
            // when network-SDK tracking is off for this network.
            if (!XMediatorToggles.trackNetworkSdkImpressionEnabled(getNetworkName(waterfallLoaded.mutableLoadResult))) {
                notifyImpression(waterfallLoaded.mutableLoadResult)
            }
        }

        override fun onNetworkImpression() {
            log { "(lid:${waterfallLoaded.mutableLoadResult.lifecycleId}) Received showListener#onNetworkImpression" }
            if (XMediatorToggles.trackNetworkSdkImpressionEnabled(getNetworkName(waterfallLoaded.mutableLoadResult))) {
                notifyImpression(waterfallLoaded.mutableLoadResult)
            }
        }

        override fun onClicked() {
            log { "(lid:${waterfallLoaded.mutableLoadResult.lifecycleId}) Received showListener#onClicked" }
            adNotifier?.notifyClick()
            showListener?.onClicked()
        }

        override fun onDismissed() {
            log { "(lid:${waterfallLoaded.mutableLoadResult.lifecycleId}) Received showListener#onDismissed" }
            val machine = stateMachine.stateMachine
            val newState = machine.state.transition(FullscreenAction.Dismissed)
            if (newState != null) {
                machine.state = newState
                showListener?.onDismissed()
                // Mirrors the default listener: interstitials are torn down; for other types this
                // clears listeners on the adapter field.
                if (adType == AdType.INTERSTITIAL) {
                    tearDownAdapter()
                } else {
                    adapter?.setLoadListener(null)
                    adapter?.setShowListener(null)
                }
            } else {
                machine.onInvalidTransition(machine.state, FullscreenAction.Dismissed)
            }
        }
    }

    /**
     * Passes reward events first to the tracker and then to the public rewardListener. It is
     * attached to rewarded adapters on the default path and to showableAd on the refactor path.
     */
    private inner class FullscreenAdapterRewardListener : com.drabenex.xmediator.core.domain.rewarded.RewardListener {
        override fun onEarnReward() {
            log { "Received rewardListener#onEarnReward" }
            adNotifier?.notifyEarnedReward()
            rewardListener?.onEarnedReward()
        }
    }

}
