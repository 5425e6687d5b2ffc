package com.weldedor.android.xmediator.core.debuggingsuite

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.weldedor.android.xmediator.core.debuggingsuite.report.view.IntegrationReportActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The texts of the visible TextViews under [view], in layout order. */
internal fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

internal fun IntegrationReportActivity.shown() = shownTexts(window.decorView)

/** Opens the report as an app does and builds the activity it started. */
internal fun openReport(from: Activity): IntegrationReportActivity {
    XMediatorSdk.openDebuggingSuite(from)
    val intent = shadowOf(from.application).nextStartedActivity
    return Robolectric.buildActivity(IntegrationReportActivity::class.java, intent).setup().get()
}
