package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain

import android.content.Context
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory

/**
 * Once started, it is the default uncaught exception handler: a crash attributed to the SDK or a
 * network is kept as a report, then the previous handler runs as before. The previous handler is
 * defaultUncaughtExceptionHandler, or when that is null the default handler at start().
 */
internal class CrashHandler(
    context: Context,
    private val defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler?,
    private val errorReportFactory: ErrorReportFactory,
    private val errorsRepository: FileErrorReportsRepository,
) : Thread.UncaughtExceptionHandler {

    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    private var started = false

    /**
     * Only the first call installs the handler.
     */
    @Synchronized
    fun start() {
        if (started) return
        previousHandler = defaultUncaughtExceptionHandler ?: Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
        started = true
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Keeping the report must not stop the crash from reaching the previous handler.
        try {
            errorReportFactory.createFromCrash(thread, throwable)?.let { errorsRepository.save(it) }
        } catch (_: Throwable) {
        }
        previousHandler?.uncaughtException(thread, throwable)
            ?: run {
                System.err.print("Exception in thread \"${thread.name}\" ")
                throwable.printStackTrace()
            }
    }
}
