/*
 * Connects Unity Ads to the mediation core for interstitial, rewarded and banner ads. initialize
 * writes consent metadata, parses init params and runs an InitAction. It records the params in
 * SingleInit only when that action succeeds, and isInitialized checks new params against them.
 * Every adapter factory writes the consent metadata again with its own context, including
 * do-not-sell, before it parses load params. Interstitial and rewarded both use
 * UnityFullscreenAdapter.
 */
package com.drabenex.xmediator.mediation.unity

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.unity.utils.InitAction
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import java.lang.ref.WeakReference

internal class XMediatorUnityMediationNetwork : MediationNetwork {

    override val sdkVersion: String get() = UnityAds.getVersion()

    /**
     * Set only by a successful initialize; isInitialized compares new params against what it
     * holds.
     */
    private val initOrchestrator = SingleInit()

    override suspend fun isInitialized(
        params: Map<String, Any>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        when (val result = UnityInitParams.createFrom(params as? Map<String, String>)) {
            is Either.Error -> result.error.error()
            is Either.Success -> initOrchestrator.isInitializedFor(result.value)
        }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Consent is written before params are parsed, so it is in place even when init params are
        // invalid.
        setupConsent(applicationContext, params)
        // A parse error returns from initialize at once, so InitAction never runs.
        val initParams = when (val result = UnityInitParams.createFrom(params as? Map<String, String>)) {
            is Either.Error -> return result.error.error()
            is Either.Success -> result.value
        }
        val initAction = InitAction()
        return when (val initResult = initAction.initialize(applicationContext, initParams)) {
            is Either.Error -> initResult.error.error()
            is Either.Success -> {
                // Recorded only on success, so a failed init leaves the previous record unchanged.
                initOrchestrator.wasInitializedWith(initParams)
                initResult.value.success()
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, InterstitialAdapter> {
        setupConsent(application, params)
        // Non-Map params become an empty map, so UnityLoadParams reports the missing values.
        return when (val result = UnityLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> result.error.error()
            is Either.Success -> UnityFullscreenAdapter(result.value).success()
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        setupConsent(application, params)
        return when (val result = UnityLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> result.error.error()
            is Either.Success -> UnityFullscreenAdapter(result.value).success()
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BannerAdapter> {
        setupConsent(application, params)
        // Banners also get the requested size and the activity reference, which the fullscreen
        // adapters do not receive.
        return when (val result = UnityLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> result.error.error()
            is Either.Success -> UnityBannerAdapter(bannerSize, result.value, activityWeakReference).success()
        }
    }

    private fun setupConsent(
        context: Context,
        params: Map<String, Any>
    ) {
        // One MetaData object serves both keys, and it is committed after each one is set.
        val metadata = MetaData(context)
        (params["com_drabenex_xmediator_has_user_consent"] as? Boolean)?.let { hasUserConsent ->
            metadata["gdpr.consent"] = hasUserConsent
            metadata.commit()
        }
        (params["com_drabenex_xmediator_do_not_sell"] as? Boolean)?.let { doNotSell ->
            metadata["privacy.consent"] = !doNotSell
            metadata.commit()
        }
    }
}
