package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener

/**
 * An ad shown over an activity. The show events reach the listener set with setShowListener.
 */
interface Showable {
    val showListener: AdapterShowListener?

    fun setShowListener(listener: AdapterShowListener?)

    fun show(activity: Activity)
}
