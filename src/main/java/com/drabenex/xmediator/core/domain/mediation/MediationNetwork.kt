package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

/**
 * An ad network the SDK mediates. The class is found by name (from the init answer) and built
 * through its no-argument constructor. params are the partner's (init) or instance's (load)
 * params from the back end, with consent put in.
 */
interface MediationNetwork {

    /**
     * The version of the network's SDK, as that SDK reports it.
     */
    val sdkVersion: String

    suspend fun isInitialized(
        params: Map<String, Any>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean>

    suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit>

    suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter>

    suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter>

    /**
     * A network that offers no banner keeps this default, so a banner instance of it fails to load.
     */
    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> = error(AdapterLoadError.InvalidConfiguration)
}
