/*
 * Tests the rules behind the waterfall. Instances can be skipped by confidence once the
 * placement's confidence timeout has passed. A fast first impression update swaps in a higher-eCPM
 * ad after the load. A circuit breaker sits in front of the waterfall repository. Two tests run at
 * unit level with a hand-set clock and unconfined dispatchers; the others edit the shared
 * TestBackend config, initialize the SDK and load through DIComponent.
 */
package com.drabenex.xmediator.core.waterfall

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.waterfall.CircuitBreakerState
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.actions.AdapterLoader
import com.drabenex.xmediator.core.domain.waterfall.actions.InterstitialLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallInstanceResolver
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.repositories.CircuitBreakerRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryWithCircuitBreaker
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import testsupport.TestBackend
import testsupport.initSdk
import testsupport.waitFor

/** The rules the waterfall rests on: confidence skips, circuit breaker, FFI. */
@RunWith(RobolectricTestRunner::class)
class WaterfallRulesTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val config: JsonObject = TestBackend.backend.config
    /**
     * Time moves only when a test sets now, so timeout and breaker boundaries can be hit exactly.
     */
    private val clock = object : TimeProvider {
        var now = 0L
        override fun nowInMilliseconds() = now
    }
    /**
     * All three dispatchers are unconfined, so the repositories under test start their work on the
     * caller's thread.
     */
    private val dispatchers = CoroutineDispatchers(Dispatchers.Unconfined, Dispatchers.Unconfined, Dispatchers.Unconfined)

    /**
     * Replaces the whole remote config before init, so a key set earlier is gone unless it is
     * passed again.
     */
    private fun init(remoteConfig: String = "{}") {
        config.getAsJsonObject("init").add("remote_config", JsonParser.parseString(remoteConfig))
        initSdk(activity)
    }

    private fun placement(id: String, json: String) =
        config.getAsJsonObject("placements").add(id, JsonParser.parseString(json))

    /**
     * The id is c plus the confidence, so a result can be matched to its instance.
     */
    private fun fb(confidence: Int) = """{"id":"c$confidence","name":"Facebook","confidence":$confidence,
        "classname":"com.drabenex.xmediator.mediation.facebook.XMediatorFacebookMediationNetwork",
        "params":{"placement_id":"fb-interstitial"}}"""

    /** Loads the ad once and gives what its LoadListener got. */
    private fun loadOnce(ad: com.drabenex.xmediator.core.api.Interstitial): Pair<LoadError?, LoadResult?> {
        // Set by whichever callback fires first; waitFor returns as soon as either one has fired.
        var result: Pair<LoadError?, LoadResult?>? = null
        ad.loadListener = object : LoadListener {
            override fun onLoaded(loadResult: LoadResult) { result = null to loadResult }
            override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { result = loadError to loadResult }
        }
        ad.load()
        waitFor("load") { result != null }
        return result!!
    }

    /**
     * A new interstitial on each call, unlike repeated loadOnce calls on the same ad.
     */
    private fun load(placementId: String) = loadOnce(DIComponent.createInterstitial(activity, placementId))

    @Test
    fun resolveWaterfallSkipsByConfidenceOnlyAfterItsTimeout() {
        // With a timeout of -1, any load time is already past it; the threshold is 5.
        placement("late", """{"confidence_timeout":-1,"confidence_threshold":5,"instances":[${fb(-1)},${fb(1)},${fb(9)}]}""")
        placement("no-timeout", """{"confidence_threshold":5,"instances":[${fb(1)}]}""")
        init()
        // Confidence -1 is skipped with no_reason. Confidence 1 is below 5, so it is skipped with
        // confidence_timeout. Confidence 9 loads, and its error reads null.
        assertEquals(
            listOf(InstanceError.Skipped("no_reason"), InstanceError.Skipped("confidence_timeout"), null),
            load("late").second!!.instanceResults.map { (it as? InstanceResult.Failure)?.error }
        )
        // Without a confidence_timeout key the confidence 1 instance is not skipped and loads,
        // threshold or not.
        assertEquals(InstanceResult.Success::class.java, load("no-timeout").second!!.instanceResults.single().javaClass)
    }

    @Test
    fun instanceResolverSkipsByConfidenceOnlyAfterItsTimeout() = runBlocking {
        // Every class name fails with InvalidConfiguration, which tells an instance that was tried
        // from one that was skipped.
        val networks = object : CachingMediationNetworkWrapperProvider {
            override fun get(classname: String) =
                AdapterLoadError.InvalidConfiguration.error<AdapterLoadError, MediationNetworkWrapper>()
        }
        val loader = AdapterLoader("ad", networks, dispatchers, RuntimeEnvironment.getApplication(),
            WeakReference(null), InterstitialLoadableFactory(), clock)
        val instances = listOf(-1, 1, 9).map { WaterfallAdapterConfiguration("c$it", "N", "x.N", 1.0, it, null, emptyMap()) }
        suspend fun errorsAt(now: Long): List<InstanceError> {
            clock.now = now
            // The 100 passed here is the timeout the clock is checked against; the AtomicReference
            // and AtomicInteger arguments start empty for each call.
            return WaterfallInstanceResolver(clock, loader, "ad").resolve("lid", instances, AtomicReference(),
                AtomicReference(), 100, 5, AtomicInteger(), AtomicReference(mutableMapOf()))
                .map { (it as InternalInstanceResult.Failure).error }
        }
        val skipped = InstanceError.Skipped("no_reason")
        // At 100 the timeout has not passed, so only the -1 instance is skipped and the others are
        // tried.
        assertEquals(listOf(skipped, InstanceError.InvalidConfiguration, InstanceError.InvalidConfiguration), errorsAt(100))
        // At 101, one past the timeout, the confidence 1 instance is skipped too, so the skip
        // starts only strictly after the timeout. Confidence 9 is still tried.
        assertEquals(listOf(skipped, InstanceError.Skipped("confidence_timeout"), InstanceError.InvalidConfiguration), errorsAt(101))
    }

    @Test
    fun fastFirstImpressionUpdateNamesTheAdShown() {
        // The GoogleAdManager instance has a higher eCPM (5.0) than the Unity instance (3.0).
        placement("ffi", """{"instances":[{"id":"g","name":"GoogleAdManager","ecpm":5.0,"params":{"adunit_id":"u"},
            "classname":"com.drabenex.xmediator.mediation.google_ads.XMediatorGoogleAdManagerMediationNetwork"},
            {"id":"u","name":"Unity","ecpm":3.0,"params":{"placement_id":"u"},
            "classname":"com.drabenex.xmediator.mediation.unity.XMediatorUnityMediationNetwork"}]}""")
        // The fast first impression path is taken only with this remote flag.
        init("""{"fullscreen_refactor_enabled":true}""")
        // A notified eCPM of 3.0 is saved for the placement before the ad is made.
        com.weldedor.android.xmediator.core.di.DIComponent.notifiedEcpmService.save("ffi", 3.0)
        val ad = DIComponent.createInterstitial(activity, "ffi")
        // The load reports only Unity as loaded, even though the higher GoogleAdManager instance
        // comes first.
        assertEquals("Unity", loadOnce(ad).second!!.instanceResults.single().name)
        // The later update is visible only as a log line, so the test polls the XMediator log tag.
        waitFor("update") { ShadowLog.getLogsForTag("XMediator").any { "Updated with GoogleAdManager" in it.msg } }
        var shown: ImpressionData? = null
        ad.showListener = object : ShowListener {
            override fun onImpression(impressionData: ImpressionData) { shown = impressionData }
        }
        ad.show(activity)
        waitFor("impression") { shown != null }
        // The impression names the ad from the update at its 5.0 eCPM, not the one the load
        // reported.
        assertEquals("GoogleAdManager" to 5.0, shown!!.networkName to shown!!.ecpm)
    }

    @Test
    fun circuitBreakerOpensHalfOpensAndCloses() {
        // A back end that fails or succeeds on demand and counts every call that reaches it.
        val backend = object : WaterfallRepository {
            var fail = true
            var calls = 0
            override suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall> {
                calls++
                return if (fail) HttpError.ServerError(500, "down").error()
                else Waterfall("w", "l", emptyList(), 0, 0, null, null).success()
            }
        }
        val state = CircuitBreakerRepositoryDefault()
        val breaker = WaterfallRepositoryWithCircuitBreaker(dispatchers, backend,
            { CircuitBreakerConfigurationDTO(true, 1000, 3, 2, 3, 10_000, 2, 60_000) }, state, clock)
        val request = WaterfallRequest("p", AdType.INTERSTITIAL, false, false, "s",
            AppDetails("k", "android", "1", "id", "1", null, emptyMap()),
            Device(null, "x", false, "android", "15", 35, "m", "m", "en"), AppStatus(true, 0),
            UserProperties(), CMPEnrichedConsent(), CustomProperties(), emptyMap(), BidResult(), null)
        // Sets the clock, then calls the breaker and blocks until it answers.
        val findAt = { now: Long -> clock.now = now; runBlocking { breaker.find(request) } }

        findAt(0); findAt(0); findAt(20_000) // the first two failures fall out of the interval
        assertEquals(CircuitBreakerState.Closed, state.state)
        findAt(20_000); findAt(20_000)
        // Three failures at 20,000, all inside the interval, open the breaker stamped with that
        // time.
        assertEquals(CircuitBreakerState.Open(20_000), state.state)
        findAt(79_999)
        // At 79,999 the breaker is still open and answers without calling the back end, so the
        // count stays 5.
        assertEquals(5, backend.calls)
        findAt(80_000) // half-open; a failure opens it again
        // At 80,000, 60,000 ms after opening, one call goes through; its failure reopens the
        // breaker at 80,000.
        assertEquals(CircuitBreakerState.Open(80_000), state.state)
        backend.fail = false
        findAt(140_000)
        // At 140,000 the call gets through again and succeeds, leaving the breaker half-open with
        // HalfOpen(1, 1).
        assertEquals(CircuitBreakerState.HalfOpen(1, 1), state.state)
        findAt(140_000)
        // One more success closes it.
        assertEquals(CircuitBreakerState.Closed, state.state)
        // Every call reached the back end except the one at 79,999: five before opening, then
        // 80,000 and two at 140,000.
        assertEquals(8, backend.calls)
    }

    @Test
    fun diComponentUsesTheCircuitBreakerOnlyWithTheRemoteKey() {
        // Counts the requests the back end received for this placement.
        val failing = { TestBackend.backend.received.count { it.body.get("placement_id")?.asString == "failing-placement" } }
        // The key alone, with an empty object, turns the breaker on.
        init("""{"circuit_breaker":{}}""")
        val ad = DIComponent.createInterstitial(activity, "failing-placement")
        // Each of the first three loads reaches the back end and fails with its 500.
        repeat(3) { assertEquals(LoadError.RequestFailed(HttpError.ServerError(500, "Internal Server Error")), loadOnce(ad).first) }
        // The fourth is refused locally with "Circuit breaker open", so the back end's count stays
        // at 3.
        assertEquals(LoadError.RequestFailed(HttpError.Unexpected("Circuit breaker open")), loadOnce(ad).first)
        assertEquals(3, failing())
        // After a new init without the key, the next load reaches the back end again (count 4),
        // even though the breaker had opened before.
        init()
        load("failing-placement")
        assertEquals(4, failing())
    }
}
