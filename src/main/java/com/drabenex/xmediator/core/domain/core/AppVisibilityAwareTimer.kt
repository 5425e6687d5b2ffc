package com.drabenex.xmediator.core.domain.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs one callback after a delay on the given scope. The delay counts down only while the app is
 * visible: time spent in the background does not count. Scheduling again replaces the pending
 * callback.
 */
internal class AppVisibilityAwareTimer(
    private val scope: CoroutineScope,
    private val name: String,
    private val tag: String,
) {
    private var job: Job? = null

    fun schedule(delay: Long, callback: () -> Unit) {
        cancel()
        log { "scheduled in $delay ms" }
        job = scope.launch {
            var remaining = delay
            while (remaining > 0) {
                appVisible.first { it }
                val start = SystemClock.uptimeMillis()
                // Null means the delay ran out while the app stayed visible.
                withTimeoutOrNull(remaining) { appVisible.first { !it } } ?: break
                remaining -= SystemClock.uptimeMillis() - start
                log { "paused, $remaining ms left" }
            }
            log { "fired" }
            callback()
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    private fun log(message: () -> String) =
        XMediatorLogger.debug(Category("Timer")) { "($tag) $name timer ${message()}" }

    companion object {
        /**
         * True while at least one activity of the app is started. Tracking begins with the first
         * timer scheduled, when the app is taken to be visible with one started activity.
         */
        private val appVisible: MutableStateFlow<Boolean> by lazy {
            MutableStateFlow(true).also { visible ->
                DIComponent.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    private var startedActivities = 1

                    override fun onActivityStarted(activity: Activity) {
                        startedActivities++
                        visible.value = true
                    }

                    override fun onActivityStopped(activity: Activity) {
                        startedActivities = maxOf(0, startedActivities - 1)
                        visible.value = startedActivities > 0
                    }

                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    override fun onActivityResumed(activity: Activity) {}
                    override fun onActivityPaused(activity: Activity) {}
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                    override fun onActivityDestroyed(activity: Activity) {}
                })
            }
        }
    }
}
