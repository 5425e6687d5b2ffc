/*
 * Unit checks of three banner helpers: the Timer, AutorefreshTime.from and BannerLifecycleHandler.
 */
package com.drabenex.xmediator.core.domain.banner

import android.os.Looper
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the banner's timers rest on. */
@RunWith(RobolectricTestRunner::class)
class BannerTimerRulesTest {

    @Test
    fun schedulingAgainReplacesThePendingCallback() {
        val fired = mutableListOf<String>()
        val timer = Timer(Dispatchers.Main, "Autorefresh", "id")
        // The second schedule cancels the first even though its delay is shorter, so after 2000 ms
        // only second has run.
        timer.schedule(1000) { fired += "first" }
        timer.schedule(500) { fired += "second" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(listOf("second"), fired)
    }

    @Test
    fun onlyAPositiveWaterfallAutorefreshRefreshes() {
        // Builds a load result that carries only the given configuration, so that configuration
        // alone decides the outcome.
        fun from(config: AdConfiguration?) = AutorefreshTime.from(InternalLoadResult("w", "l", emptyList(), adConfiguration = config))
        // A zero value, null values and no configuration at all each give Never.
        assertEquals(AutorefreshTime.Never, from(AdConfiguration(0, null)))
        assertEquals(AutorefreshTime.Never, from(AdConfiguration(null, null)))
        assertEquals(AutorefreshTime.Never, from(null))
    }

    @Test
    fun oneLoadAtATimeAndNoneAfterDestroy() {
        val handler = BannerLifecycleHandler()
        // A second startLoad while one is running is refused; finishLoad frees the slot, and after
        // destroy every later load is refused.
        assertEquals(listOf(true, false), listOf(handler.startLoad(), handler.startLoad()))
        handler.finishLoad()
        assertEquals(true, handler.startLoad())
        handler.finishLoad()
        handler.destroy()
        assertEquals(false, handler.startLoad())
    }
}
