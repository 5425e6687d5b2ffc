package com.drabenex.xmediator.core.infrastructure.errortracking.domain.service

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.DefaultRulesRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.entities.ErrorReport
import java.util.UUID

/**
 * Builds a report for an error the SDK or a network is to blame for, and none for any other
 * error. packageName is the app's own package: an error from the app's code is not attributed.
 */
internal class ErrorReportFactory(
    private val rulesRepository: DefaultRulesRepository,
    private val service: ErrorAttributionService,
    private val packageName: String
) {

    fun createFromCrash(thread: Thread, throwable: Throwable): ErrorReport? {
        val owner = service.attribute(throwable, rulesRepository.getRules(), packageName) ?: return null
        return ErrorReport(
            id = UUID.randomUUID().toString(),
            type = ErrorReport.Type.CRASH,
            timestamp = System.currentTimeMillis(),
            owner = owner,
            threadName = thread.name,
            exceptionClass = throwable.javaClass.name,
            message = throwable.message,
            stackTrace = throwable.stackTraceToString()
        )
    }

    /**
     * thread is the blocked main thread, frames its stack at the moment the block was found.
     */
    fun createFromAnr(thread: Thread, frames: Array<StackTraceElement>, blockedForMs: Long): ErrorReport? {
        val owner = service.attribute(frames, rulesRepository.getRules(), packageName) ?: return null
        return ErrorReport(
            id = UUID.randomUUID().toString(),
            type = ErrorReport.Type.ANR,
            timestamp = System.currentTimeMillis(),
            owner = owner,
            threadName = thread.name,
            exceptionClass = "ApplicationNotResponding",
            message = "Main thread blocked for more than $blockedForMs ms",
            stackTrace = frames.joinToString("\n") { "\tat $it" }
        )
    }
}
