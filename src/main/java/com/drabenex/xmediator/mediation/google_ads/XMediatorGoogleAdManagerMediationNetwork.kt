/*
 * Adapts the Google Mobile Ads SDK to the mediator's MediationNetwork contract. Initialization and
 * its status check go through SingleInit, which receives GoogleInitParams parsed from the params
 * map. Each adapter factory follows the same chain: it parses GoogleLoadParams, then applyTestMode
 * rewrites the SDK-wide test device ids, then the matching mapTo helper builds the adapter along
 * with a logger made from those params. A parse Error passes through every step unchanged, so bad
 * params leave the SDK configuration untouched and produce no adapter.
 */
package com.drabenex.xmediator.mediation.google_ads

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
import com.drabenex.xmediator.core.utils.DeviceInformation
import com.drabenex.xmediator.mediation.google_ads.dfp.GoogleAdManagerBannerAdapter
import com.drabenex.xmediator.mediation.google_ads.dfp.GoogleAdManagerInterstitialAdapter
import com.drabenex.xmediator.mediation.google_ads.dfp.GoogleAdManagerRewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

import java.lang.ref.WeakReference

class XMediatorGoogleAdManagerMediationNetwork : MediationNetwork {

    /**
     * The version is read from the SDK on every access and rendered with toString, so nothing is
     * cached here.
     */
    override val sdkVersion: String get() = MobileAds.getVersion().toString()

    /**
     * Params and context are ignored; the answer comes entirely from SingleInit's shared state.
     */
    override suspend fun isInitialized(
        params: Map<String, Any>?,
        applicationContext: Context,
    ): Either<AdapterLoadError, Boolean> = SingleInit.isInitialized()

    /**
     * The activity reference is not used here; only the application context and the parsed init
     * params reach SingleInit.
     */
    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>,
    ): Either<AdapterLoadError, Unit> {

        return SingleInit.initialize(
            applicationContext,
            GoogleInitParams.createFrom(params)
        )
    }

    /**
     * applyTestMode runs before the adapter is built, so the test device ids are already set when
     * that adapter loads.
     */
    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, InterstitialAdapter> =
        GoogleLoadParams.createFrom(params)
            .applyTestMode(application)
            .mapToInterstitial(application, activityWeakReference)

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, RewardedAdapter> =
        GoogleLoadParams.createFrom(params)
            .applyTestMode(application)
            .mapToRewarded(application, activityWeakReference)

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BannerAdapter> =
        GoogleLoadParams.createFrom(params)
            .applyTestMode(application)
            .mapToBanner(bannerSize, application, activityWeakReference)

    /**
     * The Error branch re-wraps the same error with error() so the success type can change from
     * GoogleLoadParams to InterstitialAdapter.
     */
    private fun Either<AdapterLoadError, GoogleLoadParams>.mapToInterstitial(
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, InterstitialAdapter> =
        when (this) {
            is Either.Error -> error(error)
            is Either.Success -> success(
                GoogleAdManagerInterstitialAdapter(
                    value,
                    application,
                    GoogleLogger.buildLogger(value),
                    activityWeakReference,
                )
            )
        }

    /**
     * This mirrors mapToInterstitial, except that bannerSize is passed through as the adapter's
     * first argument.
     */
    private fun Either<AdapterLoadError, GoogleLoadParams>.mapToBanner(
        bannerSize: BannerSize,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BannerAdapter> =
        when (this) {
            is Either.Error -> error(error)
            is Either.Success -> success(
                GoogleAdManagerBannerAdapter(
                    bannerSize,
                    value,
                    application,
                    GoogleLogger.buildLogger(value),
                    activityWeakReference,
                )
            )
        }

    /**
     * The same pattern produces a rewarded adapter, with a logger built from the same load params.
     */
    private fun Either<AdapterLoadError, GoogleLoadParams>.mapToRewarded(
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, RewardedAdapter> =
        when (this) {
            is Either.Error -> error(error)
            is Either.Success -> success(
                GoogleAdManagerRewardedAdapter(
                    value,
                    application,
                    GoogleLogger.buildLogger(value),
                    activityWeakReference,
                )
            )
        }

    /**
     * The SDK is reconfigured only on Success, and the same params are returned, so the call fits
     * into the mapping chain.
     */
    private fun Either<AdapterLoadError, GoogleLoadParams>.applyTestMode(application: Application): Either<AdapterLoadError, GoogleLoadParams> =
        when (this) {
            is Either.Error -> error(error)
            is Either.Success -> {
                // This is a side effect on the SDK-wide configuration, so it also affects requests
                // made by adapters created earlier.
                setTestMode(value.isTest(), application)
                success(value)
            }
        }

    // Outside test mode the test device list is reset to empty.
    private fun setTestMode(isTest: Boolean, context: Context) {
        // When isTest is true the list holds two ids, the fixed one and
        // DeviceInformation(context).deviceId; when false it stays empty.
        val testDevices = arrayListOf<String>()
        if (isTest) testDevices.addAll(
            listOf("B3EEABB8EE11C2BE770B684D95219ECB", DeviceInformation(context).deviceId)
        )

        // Building from the current configuration keeps its other settings and replaces only the
        // test device ids.
        val configuration: RequestConfiguration = MobileAds.getRequestConfiguration()
            .toBuilder()
            .setTestDeviceIds(testDevices)
            .build()

        // The last adapter created decides the test devices for all later ad requests in the
        // process.
        MobileAds.setRequestConfiguration(configuration)
    }
}
