package com.drabenex.xmediator.core.infrastructure.providers

import android.app.ActivityManager
import android.os.SystemClock
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider

/**
 * The app counts as in the foreground while one of its activities is visible. The session is
 * measured from when this provider was built.
 */
internal class AppStatusProviderDefault : AppStatusProvider {

    private val sessionStart = SystemClock.elapsedRealtime()

    override fun get(): AppStatus {
        val processInfo = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        return AppStatus(
            foreground = processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,
            sessionDuration = SystemClock.elapsedRealtime() - sessionStart
        )
    }
}
