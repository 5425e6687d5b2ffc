package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceError
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads and shows one IronSource demand-only rewarded video for the configured instance id. It
 * routes the SDK's callbacks to the load, show and reward listeners. A holders map shared by every
 * rewarded adapter, keyed by instance id, lets one adapter hold an instance from load until close
 * or destroy. A concurrent load of the same instance by another adapter fails at once. Readiness
 * comes from the SDK. A reward is reported from its own callback, apart from opening and closing.
 */
internal class IronSourceRewardedAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams,
) : RewardedAdapter() {

    /**
     * Queried from the SDK on each call; this adapter keeps no loaded flag.
     */
    override fun isReady(): Boolean = IronSource.isISDemandOnlyRewardedVideoReady(loadParams.instanceId)

    override fun onLoad() {
        // The demand-only load needs an activity; without one the load fails at once.
        val activity = activityWeakReference.get()
        if (activity == null) {
            // Fails before the reservation, so a missing activity never blocks the instance for
            // others.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "No activity to load with"))
            return
        }
        // The network gives an instance's events to its last load's listener, so an instance whose
        // ad another adapter still holds is not loaded again.
        if (holders.putIfAbsent(loadParams.instanceId, this) != null) {
            // Only this adapter's load fails; the holder already in the map keeps the instance.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "Instance in use by another ad"))
            return
        }
        // A null adm means a load without a server bid. listener was set during construction, so
        // it is ready here despite being declared later.
        IronSource.loadISDemandOnlyRewardedVideo(activity, loadParams.instanceId, loadParams.adm, listener)
    }

    override fun onShowed(activity: Activity) {
        // The activity argument is not used; the SDK shows by instance id.
        IronSource.showISDemandOnlyRewardedVideo(loadParams.instanceId)
    }

    /**
     * Removes the entry only while it still points to this adapter, leaving any other holder in
     * place.
     */
    override fun onDestroy() { holders.remove(loadParams.instanceId, this) }

    private val listener = object : IronSource.DemandOnlyListener {
        override fun onAdReady(instanceId: String) {
            loadListener?.onLoaded()
        }

        override fun onAdLoadFailed(instanceId: String, error: IronSourceError) {
            // Code and message come straight from the SDK's error.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage))
        }

        // The SDK reports no impression of its own: opening is the impression.
        override fun onAdOpened(instanceId: String) {
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdShowFailed(instanceId: String, error: IronSourceError) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdClicked(instanceId: String) {
            showListener?.onClicked()
        }

        override fun onAdRewarded(instanceId: String) {
            // Reported through rewardListener only. If no reward listener is set, the reward goes
            // nowhere.
            rewardListener?.onEarnReward()
        }

        override fun onAdClosed(instanceId: String) {
            // Released before onDismissed, so a reload triggered by the dismissal can reserve the
            // same instance.
            holders.remove(instanceId, this@IronSourceRewardedAdapter)
            showListener?.onDismissed()
        }
    }

    private companion object {
        /**
         * Kept apart from the interstitial map, so one instance id can be held by an interstitial
         * adapter and a rewarded adapter at once.
         */
        val holders = ConcurrentHashMap<String, IronSourceRewardedAdapter>()
    }
}
