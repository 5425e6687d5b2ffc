/*
 * Delays a callback with a coroutine on the given context. schedule cancels any pending job first,
 * so at most one callback waits, and Banner uses this timer for autorefresh.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs one callback after a delay. Scheduling again replaces the pending callback.
 */
internal class Timer(
    coroutineContext: CoroutineContext,
    private val label: String,
    private val adId: String
) {
    private val scope = CoroutineScope(coroutineContext)
    private var job: Job? = null

    fun schedule(delayInMillis: Long, callback: () -> Unit) {
        cancel()
        log { "scheduled in $delayInMillis ms" }
        // Cancelling during the delay stops the callback from running; when it does run, it runs
        // on the context's dispatcher.
        job = scope.launch {
            delay(delayInMillis)
            log { "fired" }
            callback()
        }
    }

    /**
     * With nothing scheduled this does nothing.
     */
    fun cancel() {
        job?.cancel()
        job = null
    }

    private fun log(message: () -> String) =
        XMediatorLogger.debug(Category("Timer")) { "($adId) $label timer ${message()}" }
}
