/*
 * Starts the SDK, declares consent and user properties, then loads an interstitial, a rewarded ad
 * and a banner once initialization reports back. Showing the ads and attaching the banner are left
 * to whoever calls the public methods, as ExampleApp does, and initialized is the flag such a
 * caller can poll to know the init callback ran.
 */
package com.example.app

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.weldedor.android.xmediator.core.api.XMediatorAds

/**
 * What an app does with the SDK: start it, declare consent and user properties, load its ads, show
 * them and put the banner on screen. Every callback it gets is printed.
 */
class ExampleActivity : Activity() {

    var initialized = false
    lateinit var bannerContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bannerContainer = FrameLayout(this)
        setContentView(bannerContainer)

        // The loads run inside the callback, so none is requested before the SDK reports its init
        // result, whatever that result is.
        XMediatorAds.startWith(this, APP_KEY, InitSettings(test = true)) { result ->
            println("init callback: $result")
            initialized = true
            XMediatorAds.Interstitial.load(INTERSTITIAL)
            XMediatorAds.Rewarded.load(REWARDED)
            XMediatorAds.Banner.load(BANNER)
        }
        XMediatorAds.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = false))
        XMediatorAds.setUserProperties(
            UserProperties(userId = "user-42", customProperties = CustomProperties(mapOf("level" to 7)))
        )
    }

    /**
     * Each show gets its own PrintingShowListener, labelled so that the printed events name the ad
     * type.
     */
    fun showInterstitial() = XMediatorAds.Interstitial.show(INTERSTITIAL, this, PrintingShowListener("interstitial"))

    fun showRewarded() = XMediatorAds.Rewarded.show(REWARDED, this, PrintingShowListener("rewarded"), object : RewardListener {
        override fun onEarnedReward() = println("rewarded: earned reward")
    })

    fun attachBanner(): Boolean {
        // Null means the banner has no view yet, so the caller gets false and can try again later.
        // A view that already has a parent, for example from an earlier call, is not added again,
        // because Android throws when adding a child that has a parent.
        val view = XMediatorAds.Banner.getView(BANNER) ?: return false
        if (view.parent == null) bannerContainer.addView(view)
        return true
    }

    private class PrintingShowListener(private val ad: String) : ShowListener {
        override fun onShowed() = println("$ad: showed")
        override fun onImpression(impressionData: ImpressionData) = println("$ad: impression $impressionData")
        override fun onClicked() = println("$ad: clicked")
        override fun onDismissed() = println("$ad: dismissed")
        override fun onFailedToShow(showError: ShowError) = println("$ad: failed to show $showError")
    }

    /**
     * The same ids are used for both the load and the show of each ad type.
     */
    companion object {
        const val APP_KEY = "example-app-key"
        const val INTERSTITIAL = "interstitial-placement"
        const val REWARDED = "rewarded-placement"
        const val BANNER = "banner-placement"
    }
}
