/*
 * Stores, through startWith, the activity, the application and the two flags, and builds the
 * public ad facades. The interstitial and rewarded facades wrap an AutoLoadingAdFactory over a
 * FullscreenWrapperFactory, whose create lambda calls the core DIComponent with the current
 * context and flags. Banners go straight to the core. One NotifiedEcpmService instance is shared
 * by every facade built here.
 */
package com.weldedor.android.xmediator.core.di

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.weldedor.android.xmediator.core.api.BannerAds
import com.weldedor.android.xmediator.core.api.InterstitialAds
import com.weldedor.android.xmediator.core.api.RewardedAds
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService
import com.weldedor.android.xmediator.core.fullscreen.AutoLoadingAdFactory
import com.weldedor.android.xmediator.core.fullscreen.FullscreenWrapperFactory
import java.lang.ref.WeakReference
import com.drabenex.xmediator.core.di.DIComponent as CoreDIComponent

/**
 * The DI behind XMediatorAds. Its facades may be built before startWith; the ads they create read
 * the activity and flags that startWith stored, at creation.
 */
internal object DIComponent {

    /**
     * Starts empty, so before startWith context falls back to application, or throws.
     */
    private var activityWeakReference: WeakReference<Activity> = WeakReference(null)
    /**
     * Held strongly, so ads can still be created after the activity is collected.
     */
    private var application: Application? = null
    private var test = false
    private var verbose = false

    /**
     * Created on first use and then reused, so eCPMs saved by interstitial and rewarded ads land
     * in the same map.
     */
    internal val notifiedEcpmService: NotifiedEcpmService by lazy { NotifiedEcpmService() }

    /**
     * The activity is held weakly; once it is gone, ads are created with its application.
     */
    private val context: Context
        get() = activityWeakReference.get() ?: application
            ?: throw IllegalStateException("Call XMediatorAds.startWith() before loading ads.")

    /**
     * A second call replaces the activity, the application and both flags; ads created earlier
     * keep the values they were created with.
     */
    fun startWith(activity: Activity, test: Boolean, verbose: Boolean) {
        activityWeakReference = WeakReference(activity)
        application = activity.application
        this.test = test
        this.verbose = verbose
    }

    /**
     * Each call builds a new facade and factory; the lambdas only adapt Interstitial's listeners
     * and methods to the generic wrapper.
     */
    fun provideInterstitialAds(): InterstitialAds = InterstitialAds(
        AutoLoadingAdFactory(
            FullscreenWrapperFactory<Interstitial>(
                create = { placementId -> CoreDIComponent.createInterstitial(context, placementId, test, verbose) },
                setListeners = { ad, loadListener, showListener ->
                    ad.loadListener = loadListener
                    ad.showListener = showListener
                },
                load = { it.load() },
                isReady = { it.isReady },
                show = { ad, activity -> ad.show(activity) }
            ),
            notifiedEcpmService
        )
    )

    fun provideRewardedAds(): RewardedAds = RewardedAds(
        AutoLoadingAdFactory(
            FullscreenWrapperFactory<Rewarded>(
                create = { placementId -> CoreDIComponent.createRewarded(context, placementId, test, verbose) },
                setListeners = { ad, loadListener, showListener ->
                    ad.loadListener = loadListener
                    ad.showListener = showListener
                },
                load = { it.load() },
                isReady = { it.isReady },
                show = { ad, activity -> ad.show(activity) }
            ),
            notifiedEcpmService
        )
    )

    /**
     * Banners get no auto-loading wrapper and no eCPM service; each created banner uses the
     * context and flags current at its creation.
     */
    fun provideBannerAds(): BannerAds = BannerAds { placementId, size ->
        CoreDIComponent.createBanner(context, placementId, size, test, verbose)
    }
}
