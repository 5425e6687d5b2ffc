/*
 * Drives ExampleActivity step by step under Robolectric, where callbacks posted to the main looper
 * run only when idle() executes the queued tasks, so each step polls with waitFor before the next
 * show or attach. It ends by listing the paths and placement ids of the POST requests
 * BackendStandIn recorded, then stops it.
 */
package com.example.app

import android.os.Looper
import backend.BackendStandIn
import com.drabenex.xmediator.core.utils.HostSupplier
import com.weldedor.android.xmediator.core.api.XMediatorAds
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs ExampleActivity under Robolectric (the Android host) against the back-end stand-in and the
 * ad-network stand-ins, then prints what the stand-in received. Started by the README's example
 * command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val backend = BackendStandIn.fromFile().start()
        // Set before the activity is built, so the startWith call in onCreate already uses this
        // host.
        HostSupplier.host = backend.host
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

        waitFor("init") { activity.initialized }
        waitFor("interstitial loaded") { XMediatorAds.Interstitial.isReady(ExampleActivity.INTERSTITIAL) }
        activity.showInterstitial()
        idle()
        waitFor("rewarded loaded") { XMediatorAds.Rewarded.isReady(ExampleActivity.REWARDED) }
        activity.showRewarded()
        idle()
        waitFor("banner loaded") { activity.attachBanner() }
        println("banner: view ${XMediatorAds.Banner.getView(ExampleActivity.BANNER)} on screen")
        XMediatorAds.openDebuggingSuite(activity)
        println("debugging suite: ${shadowOf(activity).nextStartedActivity?.component?.className}")
        Thread.sleep(500)
        idle()

        println("the back-end stand-in received:")
        // toList copies received before iterating; a request without placement_id prints an empty
        // suffix.
        backend.received.toList().forEach { println("  POST /${it.path} ${it.body.get("placement_id") ?: ""}") }
        backend.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper between checks so posted callbacks
     * can change the condition. A condition already true returns without idling, and a timeout
     * throws IllegalStateException.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
        println("-- $what")
    }
}
