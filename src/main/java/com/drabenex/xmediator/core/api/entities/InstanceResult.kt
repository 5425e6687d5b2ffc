package com.drabenex.xmediator.core.api.entities

/**
 * The outcome of one waterfall instance or one bidder. Latency is in milliseconds.
 */
sealed class InstanceResult {
    abstract val name: String
    abstract val ecpm: Double?

    data class Success(
        override val name: String,
        override val ecpm: Double?,
        val latency: Long,
        val creativeId: String? = null,
    ) : InstanceResult()

    data class Failure(
        override val name: String,
        override val ecpm: Double?,
        val latency: Long,
        val error: InstanceError,
    ) : InstanceResult()

    /** Not tried, because an earlier instance filled. */
    data class Unused(
        override val name: String,
        override val ecpm: Double?,
    ) : InstanceResult()
}
