/*
 * Drives a real core banner against the test backend on Robolectric's main looper, with time
 * advanced by hand. The listener appends each callback to events and stamps at. Each timer is then
 * checked one millisecond before its delay and exactly at it, measured from the last load or
 * failure, by counting the timer's log lines.
 */
package com.drabenex.xmediator.core.domain.banner

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.di.DIComponent
import com.google.gson.JsonParser
import com.unity3d.services.banners.BannerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.TestBackend
import testsupport.initSdk
import testsupport.waitFor

/** A banner loaded into its view, tracked, refreshed, retried after failures and destroyed. */
@RunWith(RobolectricTestRunner::class)
class BannerTest {

    /**
     * Built through setup, so the activity is resumed and can show the banner view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private var at = 0L
    private val listener = object : Banner.Listener {
        override fun onLoaded(banner: Banner, loadResult: LoadResult) { events += "loaded"; at = SystemClock.uptimeMillis() }
        override fun onFailedToLoad(banner: Banner, error: LoadError, loadResult: LoadResult?) {
            events += "failed $error"
            at = SystemClock.uptimeMillis()
        }
        override fun onImpression(banner: Banner, impressionData: ImpressionData) { events += "impression" }
    }

    @Before
    fun init() {
        // With these numbers the retries wait 1000, then 2000, then 3000 ms, and stay capped at
        // 3000 after that, which the failure test walks through.
        TestBackend.backend.config.getAsJsonObject("init").add(
            "retry_load_configuration",
            JsonParser.parseString("""{"initial_delay": 1000, "multiplier": 2, "max_delay": 3000}""")
        )
        // Runs after the config change, so the init answer carries the retry settings.
        initSdk(activity)
    }

    /**
     * The path must match exactly, so impression requests do not count toward the waterfall path.
     */
    private fun sent(path: String, placementId: String) = TestBackend.backend.received.toList()
        .count { it.path == path && it.body.toString().contains(placementId) }

    private fun fired(timer: String) = ShadowLog.getLogsForTag("XMediator").count { it.msg.contains("$timer timer fired") }

    /** Runs the main looper until [ms] after the last load or failure, when the banner set its timers. */
    private fun idleUntil(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at + ms - SystemClock.uptimeMillis()))

    @Test
    fun loadsIntoItsViewTracksRefreshesAndDestroys() {
        val banner = DIComponent.createBanner(activity, "banner-placement", Banner.Size.Phone)
        banner.listener = listener
        banner.load()
        waitFor("loaded") { "loaded" in events }
        activity.setContentView(banner.view)
        val first = (banner.view as ViewGroup).getChildAt(0) as BannerView
        assertTrue(first.isAttachedToWindow)
        // The impression has already been reported by the time the view is attached.
        assertEquals(listOf("loaded", "impression"), events)
        waitFor("impression tracked") { sent("xmediator/waterfall/impression", "banner-placement") == 1 }

        // At 29,999 ms past the load no autorefresh has fired; at 30,000 it fires and the second
        // load follows.
        idleUntil(29_999)
        assertEquals(0, fired("Autorefresh"))
        idleUntil(30_000)
        waitFor("refreshed") { events.count { it == "loaded" } == 2 }
        assertEquals(2, sent("xmediator/waterfall", "banner-placement"))
        val second = (banner.view as ViewGroup).getChildAt(0) as BannerView
        assertNotSame(first, second)
        assertEquals(1, (banner.view as ViewGroup).childCount)
        // The replaced view's listener is cleared.
        assertNull(first.listener)

        // After destroy the pending autorefresh never fires, even 60 s later, and the view is
        // emptied.
        banner.destroy()
        idleUntil(60_000)
        assertEquals(1, fired("Autorefresh"))
        assertEquals(0, (banner.view as ViewGroup).childCount)
        assertNull(second.listener)
    }

    @Test
    fun failedLoadRetriesWithGrowingDelaysUntilDestroyed() {
        val banner = DIComponent.createBanner(activity, "failing-placement", Banner.Size.Phone)
        banner.listener = listener
        banner.load()
        // The index is the number of retries so far: after failure n+1, n retries have fired, none
        // more at delay minus one, and one more at delay.
        listOf(1000L, 2000L, 3000L, 3000L).forEachIndexed { retries, delay ->
            waitFor("failure ${retries + 1}") { events.size == retries + 1 }
            idleUntil(delay - 1)
            assertEquals(retries, fired("Retry"))
            idleUntil(delay)
            assertEquals(retries + 1, fired("Retry"))
        }
        // Five failures: the first load plus four retries, each a new waterfall request.
        waitFor("failure 5") { events.size == 5 }
        assertTrue(events.all { it.startsWith("failed RequestFailed") })
        assertEquals(5, sent("xmediator/waterfall", "failing-placement"))

        // Destroy cancels the retry scheduled after the fifth failure, so the count stays at four.
        banner.destroy()
        idleUntil(60_000)
        assertEquals(4, fired("Retry"))
    }
}
