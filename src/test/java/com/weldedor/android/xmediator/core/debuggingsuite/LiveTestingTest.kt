package com.weldedor.android.xmediator.core.debuggingsuite

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.di.DIComponent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testsupport.initSdk
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class LiveTestingTest {

    private lateinit var activity: Activity

    /** Picks [name] in a new report's live-testing dialog; returns the dialog's entries. */
    private fun choose(name: String): List<String> {
        val report = openReport(activity)
        waitFor("live testing button") { "Live testing" in report.shown() }
        ShadowAlertDialog.reset()
        report.findViewById<View>(R.id.button_live_testing)!!.performClick()
        waitFor("networks") { (ShadowAlertDialog.getLatestAlertDialog()?.listView?.adapter?.count ?: 0) > 1 }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val entries = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        shadowOf(dialog).clickOnItem(entries.indexOfFirst { it.removePrefix("* ") == name })
        waitFor("$name kept") { runBlocking { DIComponent.getSelectedNetwork.execute() } == name.takeIf { it != "None" } }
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

        assertEquals(listOf("* None", "Facebook", "GoogleAdManager", "IronSource", "Unity"), choose("Facebook"))
        assertEquals(listOf("Facebook"), loadInterstitial())

        assertEquals(listOf("None", "* Facebook", "GoogleAdManager", "IronSource", "Unity"), choose("None"))
        assertEquals(listOf("GoogleAdManager", "Facebook"), loadInterstitial())
    }
}
