package com.drabenex.xmediator.core.domain.waterfall.entities.request

/**
 * The app's state when a request is made: whether it is in the foreground, and how long, in
 * milliseconds, the SDK has been running in this process.
 */
data class AppStatus(
    val foreground: Boolean,
    val sessionDuration: Long,
)
