/*
 * Drives each ad network adapter through the public SDK entry points under Robolectric. A test
 * backend serves the SDK configuration and records the requests it receives. Each test adds a
 * fresh placement to the backend's config from JSON instance entries, then loads an interstitial,
 * rewarded or banner ad for it. Fullscreen ads are shown to the end and their listener events
 * compared with an expected list. The first @Before run initializes the SDK once for the whole
 * class, and the companion keeps that flag with the init-time mediation results and logs so later
 * test instances can still check them.
 */
package com.drabenex.xmediator.mediation

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.*
import com.drabenex.xmediator.core.api.listeners.*
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.getValue
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.DeviceInformation
import com.drabenex.xmediator.mediation.facebook.XMediatorFacebookMediationNetwork
import com.drabenex.xmediator.mediation.ironsource.XMediatorIronSourceMediationNetwork
import com.drabenex.xmediator.mediation.unity.XMediatorUnityMediationNetwork
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.gson.JsonParser
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testsupport.TestBackend
import testsupport.waitFor

/** Each network's ads loaded and shown from the public API against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class NetworksTest {
    private lateinit var activity: Activity

    /**
     * Collects one fullscreen run: the placement id it loads, the outcome of the load, and the
     * ordered show and reward callbacks as strings that tests compare with shown().
     */
    private class Run(val id: String) : LoadListener, ShowListener, RewardListener {
        /**
         * Set by either load callback; fullscreen polls it to learn that the load has finished.
         */
        var done = false
        var result: LoadResult? = null
        var error: LoadError? = null
        val events = mutableListOf<String>()
        override fun onLoaded(loadResult: LoadResult) { result = loadResult; done = true }
        /**
         * A failed load can still carry a result with the per-instance outcomes, which the
         * missing-params test reads.
         */
        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { error = loadError; result = loadResult; done = true }
        override fun onShowed() { events += "showed" }
        override fun onImpression(impressionData: ImpressionData) { events += "impression:${impressionData.networkName}" }
        override fun onDismissed() { events += "dismissed" }
        override fun onFailedToShow(showError: ShowError) { events += "failed" }
        override fun onEarnedReward() { events += "reward" }
    }

    @Before
    fun init() {
        // A new activity is built for every test, but the initialization below runs only on the
        // first call, because the flag lives in the companion and outlives the per-test instance.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (initialized) return
        initialized = true
        // Accessed on its own so the backend object exists before the SDK starts initializing.
        TestBackend.backend
        var result: InitResult? = null
        // The last callback receives one MediationResult per network; they pile up in the
        // companion list, which the network tests search for a Success entry.
        XMediatorSdk.initialize(activity, "example-app-key", InitSettings(), { result = it }, { mediation += it })
        // The IronSource test expects consent=true and do_not_sell=false, the values set here, in
        // the logs its init wrote.
        XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = false))
        // Blocks until the init callback fires with any result, success or error.
        waitFor("init") { result != null }
        // Snapshot of every log message up to the end of init, kept for the IronSource init check.
        initLogs += ShadowLog.getLogs().map { it.msg }
    }

    /**
     * One waterfall instance uses the network name as both id and name, a fixed ecpm of 1.0 and
     * the adapter class from CLASSES. params is inserted raw, so it must already be a JSON object
     * string.
     */
    private fun inst(net: String, params: String) =
        """{"id":"$net","name":"$net","ecpm":1.0,"classname":"com.drabenex.xmediator.mediation.${CLASSES[net]}","params":$params}"""

    /**
     * Adds a new placement to the backend's config under a unique id and returns that id. Because
     * the counter lives in the companion, ids stay unique across all tests, e.g. the third call
     * gives placement-2.
     */
    private fun placement(instances: Array<out String>): String =
        "placement-${count++}".also {
            // With instances a and b this builds {"instances":[a,b]}, keeping the waterfall order
            // given.
            val json = instances.joinToString(",", """{"instances":[""", "]}")
            TestBackend.backend.config.getAsJsonObject("placements").add(it, JsonParser.parseString(json))
        }

    /**
     * Loads an interstitial or rewarded ad for a new placement. If the load succeeds, it shows the
     * ad and waits for a dismissal or a show failure, so the returned Run holds the full event
     * list.
     */
    private fun fullscreen(rewarded: Boolean, vararg instances: String): Run {
        val r = Run(placement(instances))
        // Each branch wires the listeners, starts the load and ends with a lambda that calls the
        // ad's show, so showing waits until the load is known to have succeeded.
        val show: () -> Unit = if (rewarded) DIComponent.createRewarded(activity, r.id).run {
            loadListener = r; showListener = r; rewardListener = r; load(); { show(activity) }
        } else DIComponent.createInterstitial(activity, r.id).run {
            loadListener = r; showListener = r; load(); { show(activity) }
        }
        waitFor("load of ${r.id}") { r.done }
        // A failed load skips showing and leaves events empty.
        if (r.error == null) {
            show()
            waitFor("show of ${r.id}") { "dismissed" in r.events || "failed" in r.events }
        }
        return r
    }

    /**
     * Returns the first child of the banner's container view, which is the network's own ad view,
     * or null if the load failed.
     */
    private fun banner(size: Banner.Size, vararg instances: String): View? {
        var loaded: View? = null
        var failed = false
        DIComponent.createBanner(activity, placement(instances), size).apply {
            listener = object : Banner.Listener {
                // view here is the banner's own view from the apply receiver.
                override fun onLoaded(banner: Banner, loadResult: LoadResult) { loaded = (view as ViewGroup).getChildAt(0) }
                override fun onFailedToLoad(banner: Banner, error: LoadError, loadResult: LoadResult?) { failed = true }
            }
            load()
        }
        waitFor("banner") { loaded != null || failed }
        return loaded
    }

    /** The buyer id the network's server bid carried in the waterfall request of [run]. */
    private fun serverBid(run: Run, partner: String): String =
        TestBackend.backend.received.last { it.path == "xmediator/waterfall" && it.body["placement_id"].asString == run.id }
            .body.getAsJsonArray("server_bids").map { it.asJsonObject }.single { it["partner_name"].asString == partner }
            .getAsJsonObject("server_params")["buyer_uid"].asString

    /**
     * The expected event order of a fullscreen show, e.g. shown(U, true) gives showed,
     * impression:Unity, reward, dismissed.
     */
    private fun shown(net: String, rewarded: Boolean = false) =
        listOfNotNull("showed", "impression:$net", "reward".takeIf { rewarded }, "dismissed")

    @Test
    fun googleShowsEachKindWithConsentInItsRequest() {
        // Do-not-sell is on before any load, and the final check reads gad_rdp = 1 from the
        // default shared preferences.
        XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = true))
        assertEquals(shown(G), fullscreen(false, inst(G, """{"adunit_id":"g-i"}""")).events)
        assertEquals(shown(G, true), fullscreen(true, inst(G, """{"adunit_id":"g-r"}""")).events)
        // Every banner size gets its own placement, and the ad view must carry exactly one ad size
        // equal to the requested width and height.
        for (size in Banner.Size.entries) {
            val adSize = (banner(size, inst(G, """{"adunit_id":"g-b"}""")) as AdManagerAdView).adSizes.single()
            assertEquals(size.width to size.height, adSize.width to adSize.height)
        }
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("gad_rdp", -1))
    }

    @Test
    fun facebookInitsAndBidsWithItsTokenForEachKind() {
        // Facebook must have reported a successful init to the mediation callback, and its SDK
        // must report itself initialized.
        assertTrue(MediationResult.Success(F) in mediation && AudienceNetworkAds.isInitialized(activity))
        val r = fullscreen(false, inst(F, """{"placement_id":"fb-i"}"""))
        assertEquals(shown(F), r.events)
        // The bidder token is sent as buyer_uid in the waterfall request for this placement.
        assertTrue(serverBid(r, F).startsWith("stub-bidder-token-"))
        assertEquals(shown(F, true), fullscreen(true, inst(F, """{"placement_id":"fb-r"}""")).events)
        assertTrue(banner(Banner.Size.Phone, inst(F, """{"placement_id":"fb-b"}""")) is AdView)
    }

    @Test
    fun ironSourceTakesConsentBeforeAndAfterItsDemandOnlyInit() {
        assertTrue(MediationResult.Success(IS) in mediation)
        assertTrue(
            "demand-only init: appKey=is-app-key, mediationType=xmediator, units=[INTERSTITIAL, REWARDED_VIDEO], " +
                "consent=true, metaData={do_not_sell=false}" in initLogs
        )
        // Consent changes after init; the IronSource log checked below must show that the new
        // value reached the network by this load.
        XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = false, doNotSell = true))
        val r = fullscreen(false, inst(IS, """{"instance_id":"is-i"}"""))
        assertEquals(shown(IS), r.events)
        assertTrue(ShadowLog.getLogsForTag("IronSource").any { it.msg == "consent=false" })
        assertTrue(serverBid(r, IS).startsWith("stub-bidding-data-"))
        assertEquals(shown(IS, true), fullscreen(true, inst(IS, """{"instance_id":"is-r"}""")).events)
    }

    @Test
    fun unityCommitsConsentMetadataAndShowsFullscreenAndBanner() {
        assertTrue(MediationResult.Success(U) in mediation && UnityAds.isInitialized)
        // With user consent on and do-not-sell on, the last UnityAds log after the load shows
        // gdpr.consent=true and privacy.consent=false, so privacy consent is the inverse of
        // do-not-sell.
        XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = true))
        assertEquals(shown(U), fullscreen(false, inst(U, """{"placement_id":"u-i"}""")).events)
        assertEquals("metadata committed: {gdpr.consent=true, privacy.consent=false}", ShadowLog.getLogsForTag("UnityAds").last().msg)
        assertEquals(shown(U, true), fullscreen(true, inst(U, """{"placement_id":"u-r"}""")).events)
        assertEquals(300, (banner(Banner.Size.Mrec, inst(U, """{"placement_id":"u-b"}""")) as BannerView).bannerWidth)
    }

    @Test
    fun missingParamsGiveTheAdapterLoadErrorAndTheWaterfallMovesOn() {
        // Five instances in waterfall order: one per network in CLASSES order with empty params,
        // then a Unity instance with a placement_id.
        val r = fullscreen(false, *CLASSES.keys.map { inst(it, "{}") }.toTypedArray(), inst(U, """{"placement_id":"u"}"""))
        val results = r.result!!.instanceResults
        // Each of the four empty-params instances must fail with InvalidConfiguration without
        // stopping the waterfall, and the fifth must fill.
        assertEquals(List(4) { InstanceError.InvalidConfiguration }, results.take(4).map { (it as InstanceResult.Failure).error })
        assertTrue(results[4] is InstanceResult.Success)
        // With only one empty-params instance, the whole load fails with NoFill.
        assertEquals(LoadError.NoFill, fullscreen(true, inst(G, "{}")).error)
    }

    @Test
    fun paramsRules() {
        // Google: the test device ids are set only in test mode.
        fullscreen(false, inst(G, """{"adunit_id":"g","test":true}"""))
        // With test set, the request configuration holds the fixed test device id followed by this
        // device's id.
        assertEquals(listOf("B3EEABB8EE11C2BE770B684D95219ECB", DeviceInformation(activity).deviceId), MobileAds.getRequestConfiguration().testDeviceIds)
        fullscreen(false, inst(G, """{"adunit_id":"g"}"""))
        // A later load without test must clear the list, not keep the ids from the previous load.
        assertEquals(emptyList<String>(), MobileAds.getRequestConfiguration().testDeviceIds)
        // No token before the network's init: the server bid is an Initialization error.
        runBlocking {
            // Adapters made from fresh network objects that were never initialized return the
            // Initialization error instead of server params.
            assertEquals(INIT_ERROR, XMediatorIronSourceMediationNetwork().createInterstitialServerBidderAdapter().getValue()!!.getServerParams())
            assertEquals(INIT_ERROR, XMediatorFacebookMediationNetwork().createBannerServerBidderAdapter().getValue()!!.getServerParams())
        }
        // Unity: an init counts only once it succeeded, and only for its own params.
        val unity = XMediatorUnityMediationNetwork()
        // Runs Unity's initialize on the IO dispatcher and polls until it completes; await then
        // returns at once because the job is done.
        fun init(gameId: String) = CoroutineScope(Dispatchers.IO).async { unity.initialize(mapOf("game_id" to gameId), activity, WeakReference(activity)) }
            .let { waitFor("unity init") { it.isCompleted }; runBlocking { it.await() } }
        fun initialized(gameId: String) = runBlocking { unity.isInitialized(mapOf("game_id" to gameId), activity).getValue() }
        // An empty game_id fails with the Initialization error and leaves the network
        // uninitialized.
        assertEquals(INIT_ERROR, init(""))
        assertEquals(false, initialized(""))
        assertEquals(Either.Success<Any, Unit>(Unit), init("game-2"))
        // After a successful init with game-2, isInitialized is true only for those params, and
        // game-3 still reads false.
        assertEquals(true to false, initialized("game-2") to initialized("game-3"))
    }

    companion object {
        const val G = "GoogleAdManager"
        const val F = "Facebook"
        const val IS = "IronSource"
        const val U = "Unity"
        /**
         * Adapter classes relative to the mediation package; mapOf keeps insertion order, which
         * the missing-params test relies on.
         */
        val CLASSES = mapOf(
            G to "google_ads.XMediatorGoogleAdManagerMediationNetwork", F to "facebook.XMediatorFacebookMediationNetwork",
            IS to "ironsource.XMediatorIronSourceMediationNetwork", U to "unity.XMediatorUnityMediationNetwork"
        )
        val mediation = mutableListOf<MediationResult>()
        val initLogs = mutableListOf<String>()
        var count = 0
        var initialized = false
        /**
         * Expected result when an adapter reports that its network has not initialized.
         */
        val INIT_ERROR = Either.Error<AdapterLoadError, Any>(AdapterLoadError.Initialization)
    }
}
