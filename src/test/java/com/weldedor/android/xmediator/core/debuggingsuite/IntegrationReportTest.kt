/*
 * Opens the integration report at each SDK state and compares the rows it shows. The states are:
 * not initialized, init rejected by the backend, initialized with working adapters plus one
 * partner whose class cannot be found, and initialized with no partners. Between states the test
 * edits the backend's config and the consent, and the report helper waits for the expected last
 * row each time.
 */
package com.weldedor.android.xmediator.core.debuggingsuite

import android.app.Activity
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.di.DIComponent
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.TestBackend
import testsupport.initSdk
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class IntegrationReportTest {

    @Test
    fun reportShowsEachInitializationState() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = TestBackend.backend.config
        // Opens a new report and waits until its last row is last and its fourth row equals
        // appKey; that row is the app key value after Back, Integration report and App key.
        fun report(last: String, appKey: String = "tsuite-key"): List<String> {
            val report = openReport(activity)
            waitFor(last) { report.shown().let { it.last() == last && it[3] == appKey } }
            return report.shown()
        }

        // Before any init, the app key row is empty.
        report("The SDK is not initialized.", appKey = "")

        // The stand-in answers 401 to an app key it does not know.
        assertTrue(initSdk(activity, "tsuite-key") is InitResult.Error)
        val failed = report("The SDK initialization failed.")
        assertTrue("consent unknown: hidden", "Has user consent" !in failed)

        // Accepting the key lets the next init succeed, and a partner whose class does not exist
        // must appear under Missing integrations.
        config.getAsJsonArray("app_keys").add("tsuite-key")
        config.getAsJsonObject("init").getAsJsonArray("partners").add(JsonParser.parseString(
            """{"id": "9", "name": "Absent", "mode": "waterfall", "classname": "com.nowhere.Absent", "params": {}}"""
        ))
        // Do not sell is left unset, so the report shows N/D for it.
        XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = true))
        assertEquals(InitResult.Success, initSdk(activity, "tsuite-key"))
        val xIfa = runBlocking { DIComponent.xIfaProvider.getXIfa() }
        // Each stand-in SDK answers its own version; the adapters declare theirs, also sent in the init.
        val sdkVersions = mapOf("GoogleAdManager" to "23.6.0", "Facebook" to "6.18.0", "IronSource" to "8.5.0", "Unity" to "4.12.5")
        val found = sdkVersions.flatMap { (name, sdk) -> listOf(name, "SDK version", sdk, "Adapter version", "1.20.1") }
        val sent = TestBackend.backend.received.last { it.path == "xmediator/init" }.body
            .getAsJsonObject("sdk").getAsJsonObject("adapter_versions")
        // Only adapters that were found are sent, each with version 1.20.1; Absent is not in the
        // map.
        assertEquals(sdkVersions.mapValues { "1.20.1" }, sent.entrySet().associate { it.key to it.value.asString })
        assertEquals(
            listOf(
                "Back", "Integration report", "App key", "tsuite-key", "SDK version", "1.20.1", "App version", "0",
                "Bundle id", activity.packageName, "IFA", "", "xIFA", xIfa,
                "Has user consent", "true", "Do not sell", "N/D", "Live testing", "SDK integrations"
            ) + found + listOf("Missing integrations", "Absent", "Adapter Missing"),
            report("Adapter Missing")
        )

        // With no partners, the report says No adapters found and has no Live testing button.
        config.getAsJsonObject("init").add("partners", JsonArray())
        assertEquals(InitResult.Success, initSdk(activity, "tsuite-key"))
        assertTrue("Live testing" !in report("No adapters found."))
    }
}
