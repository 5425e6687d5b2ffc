/*
 * Connects the IronSource SDK to the mediation core as both a mediation network and a server
 * bidder, in demand-only mode for interstitial and rewarded video. initialize applies consent and
 * do-not-sell, parses init params, starts the SDK and then records the params in a SingleInit
 * instance. isInitialized checks new params against that instance, and the bidder adapter reads
 * its last params to get a context. Adapter creation applies only the consent flag again before it
 * parses load params. Both server bidder factories return the same kind of adapter, which reports
 * the SDK's bidding data as buyer_uid.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.lang.ref.WeakReference

/**
 * Params keys shared with the core; values are read as Boolean and ignored otherwise.
 */
private const val KEY_HAS_USER_CONSENT = "com_drabenex_xmediator_has_user_consent"
private const val KEY_DO_NOT_SELL = "com_drabenex_xmediator_do_not_sell"

internal class XMediatorIronSourceMediationNetwork : ServerBidderNetwork, MediationNetwork {

    override val sdkVersion: String get() = IronSourceUtils.getSDKVersion()

    /**
     * Holds the params from the last initialize call; isInitialized and the bidder adapter both
     * read it, so they depend on initialize having run first.
     */
    private val initOrchestrator = SingleInit()

    override suspend fun isInitialized(
        params: Map<String, Any>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // The as? cast checks only that params is a Map, because type arguments are erased, so
        // values that are not Strings still pass it.
        return when (val result = IronSourceInitParams.createFrom(applicationContext, params as? Map<String, String>)) {
            is Either.Error -> result.error.error()
            is Either.Success -> initOrchestrator.isInitializedFor(result.value)
        }
    }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Runs before params are parsed and before the SDK starts, so consent is already set even
        // when parsing fails.
        setupConsentBeforeInit(params)
        return when (val result = IronSourceInitParams.createFrom(applicationContext, params as? Map<String, String>)) {
            is Either.Error -> result.error.error()
            is Either.Success -> {
                val initParams = result.value
                // The mediation type is set before initISDemandOnly so that the SDK starts with it
                // in place.
                IronSource.setMediationType(initParams.mediationName)
                IronSource.initISDemandOnly(
                    applicationContext,
                    initParams.appKey,
                    IronSource.AD_UNIT.INTERSTITIAL,
                    IronSource.AD_UNIT.REWARDED_VIDEO
                )
                // Runs right after initISDemandOnly returns, because that call gives no result to
                // check here.
                initOrchestrator.wasInitializedWith(initParams)
                Unit.success()
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Do-not-sell is applied only at initialize, but the consent flag is applied again each
        // time an adapter is created.
        setupConsentAfterInit(params)
        // Params that are not a Map become an empty map, so createFrom decides what is missing and
        // returns the error.
        return when (val result = IronSourceLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> result.error.error()
            is Either.Success -> IronSourceInterstitialAdapter(activityWeakReference, result.value).success()
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        setupConsentAfterInit(params)
        return when (val result = IronSourceLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> result.error.error()
            is Either.Success -> IronSourceRewardedAdapter(activityWeakReference, result.value).success()
        }
    }

    /**
     * Video and interstitial bidding share one implementation, and each call creates a new adapter
     * object.
     */
    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    private fun createServerBidderAdapter(): ServerBidderAdapter = object : ServerBidderAdapter {

        override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
            // When no init params have been recorded, the call gets a null context.
            val buyerId = IronSource.getISDemandOnlyBiddingData(initOrchestrator.lastInitParams?.applicationContext)
            // A null or blank token, for example "" or "  ", becomes an Initialization error, so
            // an empty buyer_uid is never sent.
            return if (!buyerId.isNullOrBlank())
                ServerBidderAdapterResponse(
                    mapOf(
                        "buyer_uid" to buyerId
                    )
                ).success()
            else
                AdapterLoadError.Initialization.error()
        }
    }

    private fun setupConsentBeforeInit(params: Map<String, Any>) {
        setHasUserConsent(params)
        setDoNotSell(params)
    }

    private fun setupConsentAfterInit(params: Map<String, Any>) {
        setHasUserConsent(params)
    }

    /**
     * A missing or non-Boolean value leaves the SDK's current consent setting as it is.
     */
    private fun setHasUserConsent(params: Map<String, Any>) {
        (params[KEY_HAS_USER_CONSENT] as? Boolean)
            ?.let { hasUserConsent -> IronSource.setConsent(hasUserConsent) }
    }

    /**
     * The SDK metadata takes a string, so the Boolean is written as "true" or "false".
     */
    private fun setDoNotSell(params: Map<String, Any>) {
        (params[KEY_DO_NOT_SELL] as? Boolean)
            ?.let { doNotSell ->
                IronSource.setMetaData(
                    "do_not_sell",
                    if (doNotSell) "true" else "false"
                )
            }
    }
}
