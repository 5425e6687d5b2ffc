/*
 * Connects the Audience Network SDK to the mediation core as both a waterfall network and a server
 * bidder. Initialization parses the init params, starts a background bidder token prefetch, and
 * then suspends on the SDK's initialization callback; the prefetch does not hold back the returned
 * result. Each ad-format factory parses the load params, applies the request's test flag to the
 * SDK-wide AdSettings, and then builds the adapter. Server bidder adapters receive this instance,
 * which is how they can reach the shared token cache.
 */
package com.drabenex.xmediator.mediation.facebook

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
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.facebook.utils.BidderTokenProviderCache
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BuildConfig
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class XMediatorFacebookMediationNetwork : ServerBidderNetwork, MediationNetwork {

    override val sdkVersion: String get() = BuildConfig.VERSION_NAME

    /**
     * Within this class the cache is initialized and filled only from initialize, so bidder
     * adapters created before that call see a cache that has not been prefetched.
     */
    val bidderTokenProviderCache = BidderTokenProviderCache()
    /**
     * SupervisorJob stops one failed prefetch from cancelling the scope, so later initialize calls
     * can still launch work. Dispatchers.IO keeps the token work off the caller's thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Reports the SDK's own initialization state and never returns an error.
     */
    override suspend fun isInitialized(
        params: Map<String, Any>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        success(AudienceNetworkAds.isInitialized(applicationContext))

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // The cast is unchecked: the values are not checked to be Strings.
        val initParams = FacebookInitParams.createFrom(params as? Map<String, String>)
        // Prefetch the bidder token in the background, independently of the SDK initialization
        coroutineScope.launch {
            // These two calls run one after the other: the cache gets the application context
            // before the token fetch starts.
            bidderTokenProviderCache.initialize(applicationContext)
            bidderTokenProviderCache.fetchBidderToken()
        }

        // A parse error is returned as it is, but the prefetch above has already been launched
        // even when the params are invalid.
        return when (initParams) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initializeFacebook(initParams.value, applicationContext)
        }
    }

    /**
     * All three formats share one implementation, and each call builds a new adapter instead of
     * reusing one.
     */
    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> =
        when (val loadParams = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> {
                // AdSettings test mode is process-wide, so the most recently created adapter
                // decides whether every Audience Network request runs as a test request.
                loadParams.value.setTestMode()
                success(FacebookInterstitialAdapter(application, loadParams.value))
            }
        }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> =
        when (val loadParams = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> {
                loadParams.value.setTestMode()
                success(FacebookRewardedAdapter(application, loadParams.value))
            }
        }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> =
        when (val loadParams = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> {
                loadParams.value.setTestMode()
                success(FacebookBannerAdapter(application, loadParams.value))
            }
        }

    /**
     * Turns the SDK's callback-based initialization into a suspend call: wrapCallback runs
     * InitializeFacebookCallback with the caller's coroutine context and resumes with its result.
     */
    private suspend fun initializeFacebook(
        initParams: FacebookInitParams,
        applicationContext: Context
    ): Either<AdapterLoadError.Initialization, Unit> =
        wrapCallback(coroutineContext, InitializeFacebookCallback(applicationContext, initParams))

    /**
     * Each bidder adapter holds a reference to this network instance.
     */
    private fun createServerBidderAdapter(): ServerBidderAdapter = FacebookServerBidderAdapter(this)

    private fun FacebookLoadParams.setTestMode() =
        AdSettings.setTestMode(isTest)
}
