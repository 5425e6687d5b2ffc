package com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Once started, a watchdog thread posts a tick to the main thread every checkIntervalMs. A tick
 * that has not run after thresholdMs, and is still queued, means the main thread is blocked (a tick
 * dropped from the queue, as the test host does between tests, is none): its stack is taken then,
 * and kept as a report when it is attributed to the SDK or a network. One block gives one report.
 */
internal class AnrHandler(
    private val errorReportFactory: ErrorReportFactory,
    private val errorsRepository: FileErrorReportsRepository,
    private val thresholdMs: Long = ANR_THRESHOLD_MS,
    private val checkIntervalMs: Long = CHECK_INTERVAL_MS,
) {

    private var watchdog: Thread? = null

    /**
     * Only the first call starts the watchdog.
     */
    @Synchronized
    fun start() {
        if (watchdog != null) return
        watchdog = thread(name = "XMediator-AnrWatchdog", isDaemon = true) { watch() }
    }

    private fun watch() {
        val mainLooper = Looper.getMainLooper()
        val mainHandler = Handler(mainLooper)
        while (true) {
            val tick = CountDownLatch(1)
            mainHandler.postAtTime({ tick.countDown() }, tick, SystemClock.uptimeMillis())
            if (!tick.await(thresholdMs, TimeUnit.MILLISECONDS) && mainHandler.hasMessages(0, tick)) {
                keep(mainLooper.thread)
                // Wait for the main thread to come back before looking for the next block.
                tick.await()
            }
            Thread.sleep(checkIntervalMs)
        }
    }

    private fun keep(mainThread: Thread) {
        try {
            errorReportFactory.createFromAnr(mainThread, mainThread.stackTrace, thresholdMs)
                ?.let { errorsRepository.save(it) }
        } catch (_: Exception) {
        }
    }

    private companion object {
        const val ANR_THRESHOLD_MS = 5_000L
        const val CHECK_INTERVAL_MS = 1_000L
    }
}
