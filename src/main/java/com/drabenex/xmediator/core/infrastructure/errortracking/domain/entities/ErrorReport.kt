package com.drabenex.xmediator.core.infrastructure.errortracking.domain.entities

/**
 * One kept error. owner is whom the error is attributed to: the SDK or one of the networks.
 * stackTrace is the full trace as printed, causes included.
 */
internal data class ErrorReport(
    val id: String,
    val type: Type,
    val timestamp: Long,
    val owner: String,
    val threadName: String,
    val exceptionClass: String,
    val message: String?,
    val stackTrace: String,
) {
    enum class Type { CRASH, ANR }
}
