/*
 * Arms a view with a hidden gesture that opens the Google Ad Inspector through reflection once the
 * debug toggle is on and five taps land within five seconds. One file-level counter is shared by
 * every view armed this way, and resetCounter Runnables return it to zero.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.utils

import android.content.Context
import android.view.View
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

private const val CLICKS_TIME_GAP: Long = 5000
private const val INITIAL_VALUE: Int = 0
private const val REQUIRED_CLICKS: Int = 5
private var clickCounter = INITIAL_VALUE

fun View.addLaunchInspectorAction() {
    if (XMediatorToggles.isMetaViaAdMobDebugEnabled) {
        val runnable = resetCounter()

        setOnClickListener {
            if (clickCounter == INITIAL_VALUE) {
                // Only the tap that finds the counter at zero schedules the reset, so the window
                // is measured from that tap.
                postDelayed(runnable, CLICKS_TIME_GAP)
            }
            // The tap is counted before the comparison, so the fifth tap gives 5 - 5 == 0 and
            // cancels the pending reset.
            if (REQUIRED_CLICKS - ++clickCounter == INITIAL_VALUE) {
                removeCallbacks(runnable)
                openGoogleAdInspector(this)
            }
        }
    }
}

private fun openGoogleAdInspector(view: View) {
    try {
        Class.forName("com.drabenex.xmediator.mediation.google_ads.utils.AdInspectorUtilsKt")
            .getMethod("openAdInspector", Context::class.java, Runnable::class.java)
            .invoke(null, view.context, resetCounter())
    } catch (e: Exception) {
        XMediatorLogger.warning(Category.debuggingSuite) { "Couldn't open Google AdInspector: ${e.message}" }
    }
}

private fun resetCounter() = Runnable {
    clickCounter = INITIAL_VALUE
}
