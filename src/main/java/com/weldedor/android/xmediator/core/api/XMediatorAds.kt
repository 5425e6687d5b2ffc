/*
 * XMediatorAds is the public entry point of the SDK: its Interstitial, Rewarded and Banner format
 * APIs come from DIComponent when the object is first loaded, and its calls forward to
 * XMediatorSdk. startWith first configures DIComponent with the test and verbose flags, then
 * starts XMediatorSdk initialization with a wrapped callback that logs before passing the result
 * on. User properties and consent are logged and forwarded unchanged. openDebuggingSuite only
 * launches the integration report screen.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.report.view.IntegrationReportActivity
import com.weldedor.android.xmediator.core.di.DIComponent

object XMediatorAds {

    @JvmStatic
    val Interstitial: InterstitialAds = DIComponent.provideInterstitialAds()

    @JvmStatic
    val Rewarded: RewardedAds = DIComponent.provideRewardedAds()

    @JvmStatic
    val Banner: BannerAds = DIComponent.provideBannerAds()

    @JvmStatic
    @JvmOverloads
    fun startWith(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings = InitSettings(),
        initCallback: (InitResult) -> Unit
    ) {
        // DIComponent gets the test and verbose flags before XMediatorSdk.initialize runs.
        DIComponent.startWith(activity, initSettings.test, initSettings.verbose)
        XMediatorSdk.initialize(activity, appKey, initSettings, { result: InitResult ->
            XMediatorLogger.info(Category.XMediatorAdsInit) { "#startWith result with $initSettings" }
            initCallback.invoke(result)
        })
        // Written once initialize returns; the result log inside the callback is a separate entry.
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Called #startWith, test:${initSettings.test}, verbose: ${initSettings.verbose}" }
    }

    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Set User Properties" }
        XMediatorSdk.setUserProperties(userProperties)
    }

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformation) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Set Consent Information" }
        XMediatorSdk.setConsentInformation(consentInformation)
    }

    @JvmStatic
    fun openDebuggingSuite(context: Context) {
        IntegrationReportActivity.launch(context)
    }

}
