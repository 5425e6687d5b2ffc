/*
 * Tests three init rules on their own classes, without a full SDK init. The first is how the
 * CMP-enriched consent is assembled from saved consent, the economic area and the TC string in
 * default preferences, and how it is merged into network params. The second is how the stats
 * repository counts requests, keeps a bounded window of waterfall results and adds device
 * properties after initialize. The third is how network wrappers are found by class name, cached,
 * and how a failing network check is reported. Each test builds its collaborators on the
 * Robolectric application and writes its own inputs first.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.consent.EconomicArea
import com.drabenex.xmediator.core.domain.consent.LocalCMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.putConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.getValue
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.stats.AdStatsKeys
import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault
import com.drabenex.xmediator.core.domain.stats.StatsWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.entities.ErrorReport
import com.drabenex.xmediator.core.infrastructure.providers.CachingMediationNetworkWrapperProviderDefault
import com.drabenex.xmediator.core.infrastructure.repositories.ConsentInformationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.RemoteConfigRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Prefix that putConsent uses for the consent keys it writes into network params; the expected
 * maps are built with it.
 */
private const val P = "com_drabenex_xmediator_"

/** Rules of the init: consent and its toggles, stats, network wrappers. */
@RunWith(RobolectricTestRunner::class)
class InitRulesTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun consentReachesParamsUntilRemoteTogglesTurnItOff() = runBlocking {
        // The TC string goes under the preference key the CMP repository reads, which is why
        // cmp.get() returns "tc" as its second field.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", "tc").commit()
        val consentRepository = ConsentInformationRepositoryDefault(app, AppLifecycleLogger())
        // The saved do-not-sell is true so it can be seen overwriting the false do_not_sell
        // already in params.
        consentRepository.save(ConsentInformation(hasUserConsent = false, doNotSell = true))
        consentRepository.updateEconomicArea(EconomicArea("eea"))
        val cmp = LocalCMPEnrichedConsentRepository(app, consentRepository)
        // params holds do_not_sell as false on purpose, to show that putConsent replaces an
        // existing key rather than keeping it.
        val params = mapOf<String, Any>("game_id" to "g", "${P}do_not_sell" to false)

        val on = cmp.get()
        // The third field stays null: only the TC string was written to preferences.
        assertEquals(CMPEnrichedConsent(ConsentInformation(false, true), "tc", null, EconomicArea("eea")), on)
        // putConsent turns the existing do_not_sell from false to true and adds has_user_consent
        // and economic_area, leaving game_id as it was. The null field adds no key.
        assertEquals(
            mapOf("game_id" to "g", "${P}do_not_sell" to true, "${P}has_user_consent" to false, "${P}economic_area" to "eea"),
            params.putConsent(on)
        )

        // The remote config turns the toggles (on while absent), by Boolean or string.
        RemoteConfigRepositoryDefault(CoroutineDispatchers()).save(mapOf("consent_information_enabled" to "false", "cmp_consent_string_enabled" to false))
        // cmp was built before the remote config was saved and still sees the toggles, so they are
        // read when get() is called, not when the repository is made.
        val off = cmp.get()
        // With both toggles off, only the economic area survives; consent information and consent
        // string fall back to their defaults.
        assertEquals(CMPEnrichedConsent(economicArea = EconomicArea("eea")), off)
        // do_not_sell keeps its original false, and economic_area is the only key added.
        assertEquals(params + ("${P}economic_area" to "eea"), params.putConsent(off))
    }

    @Test
    fun statsKeepTheLatestResultsPerPlacementAndDevicePropertiesAfterInitialize() {
        // The crash report repository is handed to the stats so the crash and ANR counts can be
        // read from it later.
        val reports = FileErrorReportsRepository(app.filesDir)
        // Unconfined scope and IO dispatcher start each stats update on the calling thread, so the
        // updates can be asserted right after the calls with no waiting.
        val stats = StatsRepositoryDefault(CoroutineScope(Dispatchers.Unconfined), CoroutineDispatchers(io = Dispatchers.Unconfined), reports)
        // A window of two results per placement: of the three results for "a", the first (eCPM
        // 1.0, latency 10) drops out.
        stats.updateStatsParams(StatsParams(maxWaterfallResults = 2))
        // Two requests for "a" and one for "b" give a session count of 3 and a placement count of
        // 2 for "a".
        listOf("a", "a", "b").forEach { stats.incrementRequestCount(it) }
        // Network names come from the Double's string form, giving N1.0, N2.0 and N6.0.
        listOf(1.0 to 10L, 2.0 to 20L, 6.0 to 30L).forEach { (ecpm, latency) ->
            stats.addWaterfallResult(StatsWaterfallResult("a", "interstitial", "N$ecpm", ecpm, latency))
        }
        stats.addWaterfallResult(StatsWaterfallResult("b", "banner", "M", null, 5))

        // Averages use only the two kept results: eCPM (2.0 + 6.0) / 2 = 4.0 and latency (20 + 30)
        // / 2 = 25.0. The last-* values come from the newest result. The fill count is 3, so it
        // counts every interstitial result, including the one dropped from the window, but not the
        // banner result for "b".
        assertEquals(
            mapOf(
                AdStatsKeys.SESSION_REQUEST_COUNT to 3, AdStatsKeys.PLACEMENT_REQUEST_COUNT to 2,
                AdStatsKeys.AD_TYPE_FILL_COUNT to 3, AdStatsKeys.LAST_NETWORK to "N6.0", AdStatsKeys.LAST_ECPM to 6.0,
                AdStatsKeys.LAST_LATENCY to 30L, AdStatsKeys.AVERAGE_ECPM to 4.0, AdStatsKeys.AVERAGE_LATENCY to 25.0
            ),
            stats.getAdStats("a", AdType.INTERSTITIAL)
        )
        // Device properties join the stats only once initialize has been given the context.
        stats.initialize(app)
        // The report is saved after initialize and still shows up as TOTAL_CRASH 1 with TOTAL_ANR
        // 0 at the next getAdStats.
        reports.save(ErrorReport("c", ErrorReport.Type.CRASH, 0, "sdk", "main", "E", null, ""))
        val device = stats.getAdStats("a", AdType.INTERSTITIAL)
        // Under Robolectric the hardware model reads "robolectric". Device keys are looked up
        // through key(...), not by the Key value itself.
        assertEquals(listOf("robolectric", 1, 0), listOf(Key.HARDWARE_MODEL, Key.TOTAL_CRASH, Key.TOTAL_ANR).map { device[key(it)] })
    }

    /**
     * Its initialization check throws, and the wrapper is expected to turn that throw into
     * AdapterLoadError.Initialization.
     */
    private class FailingNetwork : MediationNetwork {
        override val sdkVersion = ""
        override suspend fun isInitialized(params: Map<String, Any>?, applicationContext: Context) = error("boom")
        override suspend fun initialize(params: Map<String, Any>, applicationContext: Context, activity: WeakReference<Activity>) = TODO()
        override suspend fun createInterstitialAdapter(params: Map<String, Any>, application: Application, activity: WeakReference<Activity>) = TODO()
        override suspend fun createRewardedAdapter(params: Map<String, Any>, application: Application, activity: WeakReference<Activity>) = TODO()
    }

    @Test
    fun missingOrFailingNetworkGivesErrorAndFoundOneIsKept() = runBlocking {
        // Finds networks by class name and keeps the ones it found.
        val provider = CachingMediationNetworkWrapperProviderDefault()
        val unity = "com.drabenex.xmediator.mediation.unity.XMediatorUnityMediationNetwork"
        // A class name that cannot be loaded gives InvalidConfiguration as a value instead of
        // throwing.
        assertEquals(Either.Error<Any, Any>(AdapterLoadError.InvalidConfiguration), provider.get("com.example.None"))
        // assertSame: two lookups of the same class name return one wrapper instance, so a found
        // network is cached.
        assertSame(provider.get(unity).getValue()!!, provider.get(unity).getValue())
        // The exception from isInitialized does not escape initIfRequired; it comes back as an
        // Error holding Initialization.
        assertEquals(
            Either.Error<Any, Any>(AdapterLoadError.Initialization),
            MediationNetworkWrapper(FailingNetwork()).initIfRequired(InitPartner("1", "N", emptyMap()), app, WeakReference(null), 50)
        )
    }
}
