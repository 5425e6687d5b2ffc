/*
 * Tests the live-testing dialog of the integration report, where one network can be chosen so that
 * waterfalls try it alone. choose opens the dialog, picks an entry and waits until the choice is
 * stored; loadInterstitial reports which instances a load tried. The second test swaps the
 * report's view model for one whose network list is held back by a deferred value. This checks
 * that one press shows one dialog even when the list arrives later.
 */
package com.weldedor.android.xmediator.core.debuggingsuite

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.di.DIComponent
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.ClearSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetTestableNetworks
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.SaveSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.InAppNetworkTestingViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.report.view.IntegrationReportActivity
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import testsupport.idleMain
import testsupport.initSdk
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class LiveTestingTest {

    private lateinit var activity: Activity

    /** Picks [name] in the live-testing dialog of [report], a new one by default; returns the dialog's entries. */
    private fun choose(name: String, report: IntegrationReportActivity = openReport(activity)): List<String> {
        // The button appears only once the report has loaded.
        waitFor("live testing button") { "Live testing" in report.shown() }
        // Reset so the latest dialog below is the one this press opens, not one left from an
        // earlier call.
        ShadowAlertDialog.reset()
        report.findViewById<View>(R.id.button_live_testing)!!.performClick()
        // More than one entry means the networks have loaded next to the None entry.
        waitFor("networks") { (ShadowAlertDialog.getLatestAlertDialog()?.listView?.adapter?.count ?: 0) > 1 }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val entries = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // The current choice has a leading asterisk, so it is stripped before matching.
        shadowOf(dialog).clickOnItem(entries.indexOfFirst { it.removePrefix("* ") == name })
        // Choosing None clears the stored network, so the expected stored value is null.
        waitFor("$name kept") { runBlocking { DIComponent.getSelectedNetwork.execute() } == name.takeIf { it != "None" } }
        // Entries are read before the click, so the asterisk marks the choice in force before this
        // call.
        return entries
    }

    /** The instances the interstitial placement's waterfall tried (Google fails, Facebook fills). */
    private fun loadInterstitial(): List<String> {
        var tried: List<String>? = null
        val interstitial = DIComponent.createInterstitial(activity, "interstitial-placement")
        interstitial.loadListener = object : LoadListener {
            override fun onLoaded(loadResult: LoadResult) {
                tried = loadResult.instanceResults.map { it.name }
            }

            override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
                // A failed load lists any instances it tried, followed by the error's text.
                tried = loadResult?.instanceResults.orEmpty().map { it.name } + loadError.toString()
            }
        }
        interstitial.load()
        waitFor("load") { tried != null }
        return tried!!
    }

    @Test
    fun chosenNetworkIsKeptAndAloneInTheWaterfall() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(InitResult.Success, initSdk(activity))

        val report = openReport(activity)
        assertEquals(listOf("* None", "Facebook", "GoogleAdManager", "IronSource", "Unity"), choose("Facebook", report))
        // With Facebook chosen, only Facebook is tried.
        assertEquals(listOf("Facebook"), loadInterstitial())
        // Reopened on the same report, the dialog marks the choice just made.
        assertEquals(listOf("None", "* Facebook", "GoogleAdManager", "IronSource", "Unity"), choose("Facebook", report))

        // A new report still marks Facebook, so the choice outlives the report; picking None then
        // clears it.
        assertEquals(listOf("None", "* Facebook", "GoogleAdManager", "IronSource", "Unity"), choose("None"))
        // Without a choice, the whole waterfall runs: GoogleAdManager first, then Facebook.
        assertEquals(listOf("GoogleAdManager", "Facebook"), loadInterstitial())
    }

    @Test
    fun onePressGivesOneDialogEvenBeforeTheNetworksLoad() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initSdk(activity)
        val report = openReport(activity)
        waitFor("live testing button") { "Live testing" in report.shown() }
        // Completed only after the press, so the dialog is requested while the networks are still
        // loading.
        val networks = CompletableDeferred<List<NetworkStatus>>()
        val service = object : NetworkStatusService {
            override suspend fun getNetworksStatus() = networks.await()
        }
        // Nothing is stored, so the view model starts with no network chosen.
        val kept = object : SelectedNetworkRepository {
            override suspend fun update(network: NetworkStatus.Successful) {}
            override suspend fun readNetworkName(): String? = null
            override suspend fun clearSelectedNetwork() {}
        }
        val viewModel = InAppNetworkTestingViewModel(
            GetTestableNetworks(service), GetSelectedNetwork(kept, service), SaveSelectedNetwork(kept), ClearSelectedNetwork(kept)
        )
        report.inAppNetworkTestingViewModel = viewModel
        ShadowDialog.reset()
        // Pressed before the network list exists.
        report.findViewById<View>(R.id.button_live_testing)!!.performClick()
        idleMain()

        networks.complete(listOf(NetworkStatus.Successful("facebook", "Facebook", "1", "1")))
        // Two partners: None plus the single network given.
        waitFor("networks loaded") { runBlocking { viewModel.partners.first().size } == 2 }
        // Gives work off the main thread time to post to it before the final idle, so any second
        // dialog would be shown by then.
        Thread.sleep(100)
        idleMain()
        // The single press led to exactly one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
