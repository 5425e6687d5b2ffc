package com.drabenex.xmediator.core.api.entities

/**
 * test asks the back end for test ads, verbose for verbose logging. clientVersion names the
 * wrapper (e.g. a game-engine plugin) the SDK runs in, if any.
 */
data class InitSettings @JvmOverloads constructor(
    val test: Boolean = false,
    val verbose: Boolean = false,
    val clientVersion: String? = null
)
