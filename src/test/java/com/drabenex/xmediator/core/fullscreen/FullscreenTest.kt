/*
 * Drives interstitial and rewarded ads end to end through DIComponent against the shared
 * TestBackend. Every listener callback is recorded as a string, and the whole sequence is
 * compared. Each test except the failed-init one initializes the SDK in @Before, after adding the
 * remote config key; the failed-init test empties the accepted keys and initializes itself.
 * Tracking calls are read back from the back end's received requests and filtered by placement id,
 * so tests do not see each other's tracking. The tests cover instance order, rewards, show before
 * load, and the state machine that refuses repeated or premature calls.
 */
package com.drabenex.xmediator.core.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.TestBackend
import testsupport.initSdk
import testsupport.waitFor

/** Interstitial and rewarded ads loaded, shown and tracked against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // failedInit... first, before any init answer is stored
class FullscreenTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @get:Rule
    val test = TestName()

    @Before
    fun init() {
        // Facebook's impression is taken from its SDK callback, the others' from onShowed.
        TestBackend.backend.config.getAsJsonObject("init").getAsJsonObject("remote_config")
            .add("track_network_sdk_impression", JsonParser.parseString("[\"Facebook\"]"))
        // The failed-init test has to empty app_keys before it inits, so @Before leaves init to
        // it.
        if (test.methodName != "failedInitThenLoadEndsInTheListener") initSdk(activity)
    }

    /**
     * One recorder for all three listener interfaces: each callback appends a short line, so the
     * order across load, show and reward is checked with a single list comparison.
     */
    private class Events : LoadListener, ShowListener, RewardListener {
        val list = mutableListOf<String>()
        override fun onPrebiddingFinished(result: PrebiddingResult) {
            // Bid results are sorted so their arrival order does not matter; true marks a
            // successful bid.
            list += "bids " + result.bidResults.map { "${it.name}:${it is InstanceResult.Success}" }.sorted()
        }
        override fun onLoaded(loadResult: LoadResult) {
            // Instance results keep their order, which is the order in which instances were tried.
            list += "loaded " + loadResult.instanceResults.map { "${it.name}:${it.javaClass.simpleName}" }
        }
        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
            // loadResult is null when the load fails before any waterfall ran, and it then prints
            // as "null".
            list += "failed $loadError ${loadResult?.instanceResults}"
        }
        override fun onShowed() { list += "showed" }
        override fun onImpression(impressionData: ImpressionData) { list += "impression" }
        override fun onClicked() { list += "clicked" }
        override fun onDismissed() { list += "dismissed" }
        override fun onFailedToShow(showError: ShowError) { list += "show failed $showError" }
        override fun onEarnedReward() { list += "reward" }
    }

    /**
     * Every test that reaches a waterfall expects both bidders to bid successfully.
     */
    private val bids = "bids [Facebook:true, IronSource:true]"

    /**
     * toList() takes a snapshot because the back end keeps receiving requests while this is
     * polled. The path suffix names the tracking event, and sorting removes the order in which
     * events arrived.
     */
    private fun tracked(placementId: String) = TestBackend.backend.received.toList()
        .filter { it.path.startsWith("xmediator/waterfall/") && it.body.get("placement_id")?.asString == placementId }
        .map { it.path.removePrefix("xmediator/waterfall/") }.sorted()

    @Test
    fun failedInitThenLoadEndsInTheListener() {
        // Kept so the accepted key list can be put back for the tests that run after this one.
        val appKeys = TestBackend.backend.config.getAsJsonArray("app_keys")
        TestBackend.backend.config.add("app_keys", JsonArray()) // the back end refuses the key
        initSdk(activity)
        val ad = DIComponent.createInterstitial(activity, "interstitial-placement")
        val events = Events().also { ad.loadListener = it }
        ad.load()
        // Two events: an empty prebid, then the failure with no load result, because the waterfall
        // request itself was refused with 401.
        waitFor("failed") { events.list.size == 2 }
        assertEquals(listOf("bids []", "failed RequestFailed(httpError=ServerError(code=401, message=Unauthorized)) null"), events.list)
        TestBackend.backend.config.add("app_keys", appKeys)
    }

    @Test
    fun interstitialTriesInstancesInOrderShowsAndTracks() {
        val ad = DIComponent.createInterstitial(activity, "interstitial-placement")
        val events = Events().also { ad.loadListener = it; ad.showListener = it }
        ad.load()
        waitFor("load") { ad.isReady }
        ad.show(activity)
        waitFor("dismissed") { "dismissed" in events.list }
        // The first instance's Failure before the second's Success shows that instances are tried
        // in order until one fills.
        assertEquals(
            listOf(bids, "loaded [GoogleAdManager:Failure, Facebook:Success]", "showed", "impression", "dismissed"),
            events.list
        )
        // matched-request comes from the filled load and impression from the show.
        waitFor("tracking") { tracked("interstitial-placement") == listOf("impression", "matched-request") }
    }

    @Test
    fun rewardedShowsRewardsAndTracks() {
        val ad = DIComponent.createRewarded(activity, "rewarded-placement")
        val events = Events().also { ad.loadListener = it; ad.showListener = it; ad.rewardListener = it }
        ad.load()
        waitFor("load") { ad.isReady }
        ad.show(activity)
        waitFor("dismissed") { "dismissed" in events.list }
        // The reward is reported after the impression and before dismissal.
        assertEquals(
            listOf(bids, "loaded [IronSource:Success]", "showed", "impression", "reward", "dismissed"),
            events.list
        )
        waitFor("tracking") {
            tracked("rewarded-placement") == listOf("earned-reward", "impression", "matched-request")
        }
    }

    @Test
    fun showBeforeLoadThenNoFill() {
        val ad = DIComponent.createInterstitial(activity, "missing-placement")
        val events = Events().also { ad.loadListener = it; ad.showListener = it }
        // Show before any load fails at once with NotRequested and does not block the load that
        // follows.
        ad.show(activity)
        ad.load()
        waitFor("no fill") { events.list.size == 3 }
        // The placement fills from nothing: NoFill with an empty list of instance results, tracked
        // as unmatched-request.
        assertEquals(listOf("show failed NotRequested", bids, "failed NoFill []"), events.list)
        waitFor("tracking") { tracked("missing-placement") == listOf("unmatched-request") }
    }

    @Test
    fun stateMachineRejectsSecondLoadShowWhileLoadingAndSecondShow() {
        val ad = DIComponent.createRewarded(activity, "rewarded-placement")
        val events = Events().also { ad.loadListener = it; ad.showListener = it }
        ad.load()
        // A second load while the first is running fails with AlreadyUsed and a null load result.
        ad.load()
        // Show while loading is refused with Loading.
        ad.show(activity)
        waitFor("load") { ad.isReady }
        ad.show(activity)
        waitFor("dismissed") { "dismissed" in events.list }
        // After dismissal the ad is spent, and both show and load answer AlreadyUsed.
        ad.show(activity)
        ad.load()
        assertEquals(
            listOf("failed AlreadyUsed null", "show failed Loading", "show failed AlreadyUsed", "failed AlreadyUsed null"),
            events.list.filter { "failed" in it }
        )
    }
}
