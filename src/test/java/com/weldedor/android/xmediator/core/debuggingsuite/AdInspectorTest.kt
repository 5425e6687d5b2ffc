/*
 * Checks that five taps on the integration report's toolbar zone within five seconds open the
 * Google ad inspector, with the remote config flag turned on before init.
 */
package com.weldedor.android.xmediator.core.debuggingsuite

import android.app.Activity
import android.os.Looper
import android.view.View
import com.drabenex.xmediator.core.R
import com.google.android.gms.ads.MobileAds
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.TestBackend
import testsupport.initSdk
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class AdInspectorTest {

    @Test
    fun fiveTapsWithinFiveSecondsOpenGoogleAdInspector() {
        // Set before initSdk so the init answer carries the flag.
        TestBackend.backend.config.getAsJsonObject("init").getAsJsonObject("remote_config")
            .addProperty("meta_via_admob_debug_enabled", true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initSdk(activity)
        val report = openReport(activity)
        waitFor("app info") { "example-app-key" in report.shown() }
        val zone = report.findViewById<View>(R.id.toolbar_clickable_zone)!!
        // The google_ads code adds its fixed test device before opening the inspector.
        fun opened() = "B3EEABB8EE11C2BE770B684D95219ECB" in MobileAds.getRequestConfiguration().testDeviceIds

        repeat(4) { zone.performClick() }
        // Five seconds pass, so the first four taps fall out of the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        repeat(4) { zone.performClick() }
        // Four taps inside the window are not enough; the fifth opens the inspector.
        assertFalse(opened())
        zone.performClick()
        assertTrue(opened())
    }
}
