/*
 * Runs a full SDK init and one interstitial load against the shared TestBackend, then reads back
 * the requests the back end received. The init answer lists one partner whose class exists and one
 * whose class does not, and init still succeeds while reporting one success and one failure. User
 * properties set before initialize, consent set right after it, and preference strings and stats
 * must all reach the waterfall request. The tracking call that follows the load carries user
 * properties and the last network again.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.preference.PreferenceManager
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.stats.AdStatsKeys
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testsupport.TestBackend
import testsupport.waitFor

/** Init, user properties, consent and stats: init with a known and an unknown partner, a waterfall and its tracking. */
@RunWith(RobolectricTestRunner::class)
class InitTest {

    @Test
    fun initWaterfallAndTrackingCarryUserPropertiesConsentAndStats() {
        val unity = "com.drabenex.xmediator.mediation.unity.XMediatorUnityMediationNetwork"
        val backend = TestBackend.backend
        // Partners and economic area are added to the back end's init answer before initialize, so
        // the SDK receives them in this init.
        backend.config.getAsJsonObject("init").apply {
            add("partners", JsonParser.parseString("""[
                {"id": "4", "name": "Unity", "classname": "$unity", "params": {"game_id": "g"}},
                {"id": "9", "name": "Ghost", "classname": "com.example.NoSuchNetwork"}]"""))
            addProperty("economic_area", "eea")
        }
        // Placement p has a single instance of the same network class, so the load can only fill
        // from it.
        backend.config.getAsJsonObject("placements").add("p", JsonParser.parseString(
            """{"instances": [{"id": "u", "name": "Unity", "ecpm": 2.0, "classname": "$unity", "params": {"placement_id": "up"}}]}"""))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both strings go into default preferences, and the waterfall consent object reports them
        // as consent_string and us_privacy_string.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("IABTCF_TCString", "tc").putString("IABUSPrivacy_String", "1YNN").commit()
        // Clearing the log makes the last UnityAds line asserted below come from this init.
        ShadowLog.clear()

        val results = mutableListOf<MediationResult>()
        var initResult: InitResult? = null
        // Set before initialize; the init request body already carries these user properties.
        XMediatorSdk.setUserProperties(UserProperties("user-1", CustomProperties(mapOf("level" to 7))))
        XMediatorSdk.initialize(activity, "example-app-key", InitSettings(), { initResult = it }, { results += it })
        // Consent given after initialize has been called still reaches the partner's init params
        // and the waterfall request.
        XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = true))
        waitFor("init") { initResult != null }

        assertEquals(InitResult.Success, initResult)
        // Sorted because the two partners may report in either order. The class that does not
        // exist gives Failure without failing the whole init.
        assertEquals(listOf("Ghost:Failure", "Unity:Success"), results.map { "${it.name}:${it.javaClass.simpleName}" }.sorted())
        // Unity's stand-in commits the consent it finds in its init params.
        assertEquals("metadata committed: {gdpr.consent=true, privacy.consent=false}", ShadowLog.getLogsForTag("UnityAds").last().msg)

        val ad = DIComponent.createInterstitial(activity, "p").apply { load() }
        waitFor("load") { ad.isReady }
        // Tracking is sent after the fill, so the test waits for it separately before reading the
        // received requests.
        waitFor("tracking") { backend.paths().any { it.startsWith("xmediator/waterfall/") } }
        val user = """{"user_id":"user-1","custom_properties":{"level":7}}"""
        val init = backend.received.first { it.path == "xmediator/init" }
        assertEquals("example-app-key", init.appKey)
        assertEquals(user, init.body["user_properties"].toString())
        val waterfall = backend.received.first { it.path == "xmediator/waterfall" }.body
        assertEquals(user, waterfall["user_properties"].toString())
        // Saved consent, the init answer's economic area and both preference strings are merged
        // into one consent object, in this key order.
        assertEquals(
            """{"has_user_consent":true,"do_not_sell":true,"economic_area":"eea","consent_string":"tc","us_privacy_string":"1YNN"}""",
            waterfall["consent"].toString()
        )
        // A session request count of 1 shows this is the first load. Device properties such as the
        // hardware model travel in the same stats object.
        val stats = waterfall.getAsJsonObject("stats")
        assertEquals(1, stats[AdStatsKeys.SESSION_REQUEST_COUNT].asInt)
        assertEquals("robolectric", stats[key(Key.HARDWARE_MODEL)].asString)
        val tracking = backend.received.first { it.path.startsWith("xmediator/waterfall/") }.body
        assertEquals(user, tracking["user_properties"].toString())
        // The tracking request carries stats already updated by this load's result, naming Unity
        // as the last network.
        assertEquals("Unity", tracking.getAsJsonObject("stats")[AdStatsKeys.LAST_NETWORK].asString)
    }
}
