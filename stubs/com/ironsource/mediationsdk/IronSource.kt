// Stand-in for the IronSource SDK's demand-only API: consent and metadata, the demand-only init with
// its mediation type, the bidding token, and interstitial and rewarded loads and shows by instance
// id. Loads and shows answer on the main looper; an empty instance id fails.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps consent, metadata and init state in memory and only logs them. Loads succeed for any
 * non-empty instance id of an initialized unit, ignoring adm and the activity. A show replays
 * open, reward and close at once, with no user or network.
 */
object IronSource {
    enum class AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    private const val TAG = "IronSource"
    private val metaData = ConcurrentHashMap<String, String>()
    private val listeners = ConcurrentHashMap<String, DemandOnlyListener>()
    private val readyInstances = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var mediationType: String? = null

    @Volatile
    private var consent: Boolean? = null

    @Volatile
    private var initializedAdUnits: Set<AD_UNIT> = emptySet()

    @JvmStatic
    fun setConsent(consent: Boolean) {
        this.consent = consent
        Log.i(TAG, "consent=$consent")
    }

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    @JvmStatic
    fun setMediationType(mediationType: String) {
        this.mediationType = mediationType
    }

    @JvmStatic
    fun initISDemandOnly(context: Context, appKey: String, vararg adUnits: AD_UNIT) {
        // Only records the units: there is no network init and no init callback, unlike the real
        // SDK.
        initializedAdUnits = adUnits.toSet()
        Log.i(TAG, "demand-only init: appKey=$appKey, mediationType=$mediationType, units=${adUnits.toList()}, consent=$consent, metaData=$metaData")
    }

    /**
     * The token a server bid carries; null before the demand-only init or without a context.
     */
    @JvmStatic
    fun getISDemandOnlyBiddingData(context: Context?): String? =
        if (context != null && initializedAdUnits.isNotEmpty()) "stub-bidding-data-${UUID.randomUUID()}" else null

    @JvmStatic
    fun loadISDemandOnlyInterstitial(activity: Activity, instanceId: String, adm: String?, listener: DemandOnlyListener) =
        load(AD_UNIT.INTERSTITIAL, instanceId, listener)

    @JvmStatic
    fun isISDemandOnlyInterstitialReady(instanceId: String): Boolean = readyInstances.contains(key(AD_UNIT.INTERSTITIAL, instanceId))

    @JvmStatic
    fun showISDemandOnlyInterstitial(instanceId: String) = show(AD_UNIT.INTERSTITIAL, instanceId)

    @JvmStatic
    fun loadISDemandOnlyRewardedVideo(activity: Activity, instanceId: String, adm: String?, listener: DemandOnlyListener) =
        load(AD_UNIT.REWARDED_VIDEO, instanceId, listener)

    @JvmStatic
    fun isISDemandOnlyRewardedVideoReady(instanceId: String): Boolean = readyInstances.contains(key(AD_UNIT.REWARDED_VIDEO, instanceId))

    @JvmStatic
    fun showISDemandOnlyRewardedVideo(instanceId: String) = show(AD_UNIT.REWARDED_VIDEO, instanceId)

    private fun key(adUnit: AD_UNIT, instanceId: String) = "$adUnit/$instanceId"

    private fun load(adUnit: AD_UNIT, instanceId: String, listener: DemandOnlyListener) {
        listeners[key(adUnit, instanceId)] = listener
        Handler(Looper.getMainLooper()).post {
            when {
                adUnit !in initializedAdUnits -> listener.onAdLoadFailed(instanceId, IronSourceError(508, "Not initialized"))
                instanceId.isEmpty() -> listener.onAdLoadFailed(instanceId, IronSourceError(509, "No fill: empty instance id"))
                else -> {
                    readyInstances.add(key(adUnit, instanceId))
                    listener.onAdReady(instanceId)
                }
            }
        }
    }

    private fun show(adUnit: AD_UNIT, instanceId: String) {
        val listener = listeners[key(adUnit, instanceId)] ?: return
        val ready = readyInstances.remove(key(adUnit, instanceId))
        Handler(Looper.getMainLooper()).post {
            if (!ready) {
                listener.onAdShowFailed(instanceId, IronSourceError(509, "No ad ready to show"))
                return@post
            }
            // Open, reward and close fire together in one post, and onAdClicked is never called.
            listener.onAdOpened(instanceId)
            if (adUnit == AD_UNIT.REWARDED_VIDEO) listener.onAdRewarded(instanceId)
            listener.onAdClosed(instanceId)
        }
    }

    /**
     * The events of one demand-only instance; onAdRewarded comes for rewarded videos only.
     */
    interface DemandOnlyListener {
        fun onAdReady(instanceId: String)
        fun onAdLoadFailed(instanceId: String, error: IronSourceError)
        fun onAdOpened(instanceId: String)
        fun onAdShowFailed(instanceId: String, error: IronSourceError)
        fun onAdClicked(instanceId: String)
        fun onAdRewarded(instanceId: String) {}
        fun onAdClosed(instanceId: String)
    }
}

class IronSourceError(val errorCode: Int, val errorMessage: String)
