/*
 * Runs the buffer scenarios against the test backend, once per toggle value through the two
 * subclasses. Each test edits the backend config before the SDK starts and waits for the buffer
 * fill in the log. It then loads through the core DIComponent and checks, in order, the events the
 * listeners record.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.google.gson.JsonParser
import com.weldedor.android.xmediator.core.api.XMediatorAds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testsupport.TestBackend
import testsupport.initSdk
import testsupport.waitFor

/**
 * With the fullscreen refactor toggle off and on: the init answer's buffer serves a
 * fullscreen load that then shows and tracks; the fast-first-impression waterfall (toggle on) tries
 * the instances priced above the eCPM last shown through XMediatorAds after the others.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BufferedLoadCase(private val refactor: Boolean) {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val backend = TestBackend.backend
    /**
     * Edited in place to change what the backend answers for a placement's waterfall.
     */
    private val placements = backend.config.getAsJsonObject("placements")
    private val events = mutableListOf<String>()

    /**
     * Returns only after the first load event, so events already holds the outcome, listed as
     * instance name and result class.
     */
    private fun load(placementId: String): Interstitial = DIComponent.createInterstitial(activity, placementId).apply {
        loadListener = object : LoadListener {
            override fun onLoaded(loadResult: LoadResult) {
                events += "loaded " + loadResult.instanceResults.map { "${it.name}:${it.javaClass.simpleName}" }
            }
            override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { events += "failed $loadError" }
        }
        showListener = object : ShowListener {
            override fun onDismissed() { events += "dismissed" }
        }
        load()
        waitFor("load") { events.isNotEmpty() }
    }

    @Test
    fun bufferedAdIsLoadedShownAndTracked() {
        backend.config.getAsJsonObject("init").apply {
            add("buffer_configuration", JsonParser.parseString(
                """{"placements": [{"placement_id": "interstitial-placement", "ad_type": "interstitial"}]}"""
            ))
            // Set before start, so the init answer carries the toggle.
            getAsJsonObject("remote_config").addProperty("fullscreen_refactor_enabled", refactor)
        }
        // ffi-placement gets the same answer, so it offers the same instances.
        placements.add("ffi-placement", placements.get("interstitial-placement").deepCopy())
        XMediatorAds.startWith(activity, "example-app-key") {}
        waitFor("buffered") {
            ShadowLog.getLogsForTag("XMediator").any { "(interstitial-placement) Interstitial buffered" in it.msg }
        }
        // From now on only the buffered ad can fill the placement.
        placements.add("interstitial-placement", JsonParser.parseString("""{"status": 500}"""))
        // Served from the buffer: the recorded load result shows that GoogleAdManager failed and
        // Facebook filled.
        val ad = load("interstitial-placement")
        ad.show(activity)
        waitFor("dismissed") { "dismissed" in events }
        waitFor("tracked") {
            backend.received.toList().any { it.path == "xmediator/waterfall/impression" && "interstitial-placement" in it.body.toString() }
        }
        assertEquals(listOf("loaded [GoogleAdManager:Failure, Facebook:Success]", "dismissed"), events)

        events.clear()
        // Shown through XMediatorAds, whose impressions set the eCPM that the
        // fast-first-impression waterfall reads for ffi-placement.
        with(XMediatorAds.Interstitial) {
            load("ffi-placement")
            waitFor("ffi-placement") { isReady("ffi-placement") }
            show("ffi-placement", activity, object : ShowListener {
                override fun onDismissed() { events += "shown" }
            })
        }
        waitFor("shown") { "shown" in events }
        events.clear()
        // With the toggle on, the instance priced above that eCPM is tried after the others, so
        // Facebook fills first and GoogleAdManager is never reached; with it off, the order stays
        // as served.
        load("ffi-placement")
        val first = if (refactor) "[Facebook:Success]" else "[GoogleAdManager:Failure, Facebook:Success]"
        assertEquals(listOf("loaded $first"), events)
    }

    /** The refill loads the taken ad's IronSource instance before that ad is shown. */
    @Test
    fun bufferedIronSourceRewardedGetsItsEvents() {
        backend.config.getAsJsonObject("init").apply {
            add("buffer_configuration", JsonParser.parseString(
                """{"placements": [{"placement_id": "rewarded-placement", "ad_type": "rewarded"}]}"""
            ))
            getAsJsonObject("remote_config").addProperty("fullscreen_refactor_enabled", refactor)
        }
        initSdk(activity)
        // Counts the Rewarded log lines for the placement: one for the buffer fill, and a second
        // once the refill that follows the load answers.
        val answers = { ShadowLog.getLogsForTag("XMediator").count { "(rewarded-placement) Rewarded" in it.msg } }
        waitFor("buffered") { answers() == 1 }
        val ad = DIComponent.createRewarded(activity, "rewarded-placement")
        ad.showListener = object : ShowListener {
            override fun onShowed() { events += "showed" }
            override fun onDismissed() { events += "dismissed" }
        }
        ad.rewardListener = object : RewardListener { override fun onEarnedReward() { events += "reward" } }
        // load takes the buffered ad and starts the refill; show waits until that refill has
        // answered.
        ad.load()
        waitFor("refill answered") { answers() == 2 }
        ad.show(activity)
        waitFor("dismissed") { "dismissed" in events }
        // The ad still gets its show, reward and dismiss events, in that order.
        assertEquals(listOf("showed", "reward", "dismissed"), events)
    }
}

/**
 * Runs every inherited test with the toggle off; the base class is abstract, so the runner only
 * starts the subclasses.
 */
class BufferedLoadDefaultTest : BufferedLoadCase(refactor = false)

/**
 * Same tests with the toggle on.
 */
class BufferedLoadRefactorTest : BufferedLoadCase(refactor = true)
