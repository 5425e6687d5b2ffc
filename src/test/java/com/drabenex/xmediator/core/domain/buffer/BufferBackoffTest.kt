/*
 * Checks the backoff of a buffered placement whose loads always fail, reading each retry delay
 * from the log.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import android.os.Looper
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.TestBackend
import testsupport.initSdk
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class BufferBackoffTest {

    /** The main looper's clock only moves by idleFor, so each retry fires exactly when told to. */
    @Test
    fun failedBufferLoadsRetryAfterDoublingDelaysUpToAMinute() {
        // Only failing-placement is buffered, so every retry logged for it comes from the buffer.
        TestBackend.backend.config.getAsJsonObject("init").add("buffer_configuration", JsonParser.parseString(
            """{"placements": [{"placement_id": "failing-placement", "ad_type": "interstitial"}]}"""
        ))
        initSdk(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Reads the delays logged so far, in log order, from the lines that mention
        // failing-placement.
        val delays = {
            ShadowLog.getLogsForTag("XMediator")
                .mapNotNull { Regex("\\(failing-placement\\) .* retrying in (\\d+) ms").find(it.msg)?.groupValues?.get(1)?.toLong() }
        }
        for (n in 1..7) {
            waitFor("retry $n") { delays().size == n }
            // Idles exactly the last logged delay, which triggers the next attempt and its
            // failure.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays().last()))
        }
        waitFor("retry 8") { delays().size == 8 }
        // The delay doubles from 1000 up to 64000, then stays there.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 64000L), delays())
    }
}
