package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

import android.app.Activity
import java.lang.ref.WeakReference

internal interface GestureDetector {
    /**
     * The given activity receives the floating button until another activity resumes.
     */
    fun start(activityWeakReference: WeakReference<Activity?>)
}
