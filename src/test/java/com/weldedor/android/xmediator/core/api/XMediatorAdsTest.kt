/*
 * Starts the SDK through XMediatorAds.startWith against a test backend whose init answer includes
 * a retry configuration, then exercises the interstitial, rewarded and banner facades by placement
 * id. The fullscreen test checks that each facade loads again after a dismissal and records the
 * shown ecpm. The retry test reads the scheduled delays from XMediator log lines and moves the
 * main looper clock by hand, stopping the activity to show that retry timers wait while the app is
 * in the background.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.google.gson.JsonParser
import com.weldedor.android.xmediator.core.di.DIComponent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.TestBackend
import testsupport.waitFor

/** XMediatorAds.startWith and its facades, auto-loading and retrying per placement. */
@RunWith(RobolectricTestRunner::class)
class XMediatorAdsTest {

    /**
     * Kept so the retry test can stop and restart the activity.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val backend = TestBackend.backend
    private val placements = backend.config.getAsJsonObject("placements")

    @Before
    fun start() {
        // Delays start at 100 ms and grow by a factor of 1.5 up to 200 ms: 100, then 150, then 225
        // capped to 200, then 200.
        backend.config.getAsJsonObject("init").add(
            "retry_load_configuration",
            JsonParser.parseString("""{"initial_delay": 100, "multiplier": 1.5, "max_delay": 200}""")
        )
        var initialized = false
        XMediatorAds.startWith(activity, "example-app-key") { initialized = true }
        waitFor("init") { initialized }
    }

    private class Events : ShowListener, RewardListener {
        val list = mutableListOf<String>()
        override fun onShowed() { list += "showed" }
        override fun onImpression(impressionData: ImpressionData) { list += "impression ${impressionData.ecpm}" }
        override fun onDismissed() { list += "dismissed" }
        override fun onEarnedReward() { list += "reward" }
    }

    @Test
    fun fullscreenFacadesShowAndLoadAgain() {
        val interstitial = Events()
        with(XMediatorAds.Interstitial) {
            load("interstitial-placement")
            waitFor("interstitial") { isReady("interstitial-placement") }
            show("interstitial-placement", activity, interstitial)
            // Also waits for the placement to be ready again, which only an automatic reload after
            // the show can make true.
            waitFor("interstitial again") { "dismissed" in interstitial.list && isReady("interstitial-placement") }
        }
        val rewarded = Events()
        with(XMediatorAds.Rewarded) {
            load("rewarded-placement")
            waitFor("rewarded") { isReady("rewarded-placement") }
            show("rewarded-placement", activity, rewarded, rewarded)
            waitFor("rewarded again") { "dismissed" in rewarded.list && isReady("rewarded-placement") }
        }
        assertEquals(listOf("showed", "impression 2.0", "dismissed"), interstitial.list)
        assertEquals(listOf("showed", "impression 4.0", "reward", "dismissed"), rewarded.list)
        // The last ecpm notified per placement matches the impressions recorded above.
        assertEquals(2.0, DIComponent.notifiedEcpmService.get("interstitial-placement"))
        assertEquals(4.0, DIComponent.notifiedEcpmService.get("rewarded-placement"))
    }

    @Test
    fun bannerFacadeGivesTheLoadedView() {
        XMediatorAds.Banner.load("banner-placement")
        // The facade's view is a container that holds the loaded ad as its only child.
        waitFor("banner") { (XMediatorAds.Banner.getView("banner-placement") as ViewGroup).childCount == 1 }
    }

    /** The main looper's clock only moves by idleFor, so each retry fires exactly when told to. */
    @Test
    fun failedLoadRetriesWithTheSessionDelaysPausedInBackground() {
        // For each matching XMediator log, in log order, returns the last capture group of the
        // pattern.
        val logs = { pattern: String ->
            ShadowLog.getLogsForTag("XMediator").mapNotNull { Regex(pattern).find(it.msg)?.groupValues?.last() }
        }
        val delays = { logs("autoload-retry timer scheduled in (\\d+) ms").map { it.toLong() } }
        val fired = { logs("autoload-retry timer fired").size }
        val idleFor = { ms: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
        XMediatorAds.Interstitial.load("failing-placement")
        // Each round waits for the nth retry to be scheduled and advances the clock by exactly its
        // delay, so the retry fires, the load fails again and the next retry is scheduled.
        for (n in 1..3) {
            waitFor("retry $n") { delays().size == n }
            idleFor(delays().last())
        }
        waitFor("retry 4") { delays().size == 4 }
        assertEquals(listOf(100L, 150L, 200L, 200L), delays())

        // In the background, the pending 200 ms retry does not fire even after 1000 ms.
        controller.pause().stop()
        idleFor(1000)
        assertEquals(3, fired())
        // The placement now answers like the working interstitial, so the next retry fills.
        placements.add("failing-placement", placements.get("interstitial-placement").deepCopy())
        controller.start()
        // Back in the foreground, the held retry fires within 200 ms.
        idleFor(200)
        assertEquals(4, fired())
        waitFor("filled") { XMediatorAds.Interstitial.isReady("failing-placement") }

        // A fill resets the delays: the next failure waits the initial delay again.
        placements.add("failing-placement", JsonParser.parseString("""{"status": 500}"""))
        // Showing uses up the ad, and the reload that follows fails against the 500 answer.
        XMediatorAds.Interstitial.show("failing-placement", activity)
        waitFor("retry after fill") { delays().size == 5 }
        assertEquals(100L, delays().last())
    }
}
