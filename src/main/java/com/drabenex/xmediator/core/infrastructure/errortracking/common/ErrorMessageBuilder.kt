package com.drabenex.xmediator.core.infrastructure.errortracking.common

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.entities.ErrorReport

/**
 * The text sent for a kept report, e.g.
 * "CRASH in thread main, attributed to Facebook: java.lang.IllegalStateException: boom" followed
 * by the stack trace.
 */
internal class ErrorMessageBuilder {

    fun build(report: ErrorReport): String = buildString {
        append(report.type.name)
        append(" in thread ")
        append(report.threadName)
        append(", attributed to ")
        append(report.owner)
        append(": ")
        append(report.exceptionClass)
        report.message?.let {
            append(": ")
            append(it)
        }
        append('\n')
        append(report.stackTrace)
    }
}
