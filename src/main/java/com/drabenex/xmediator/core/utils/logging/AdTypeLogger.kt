package com.drabenex.xmediator.core.utils.logging

/**
 * Logs for one ad: every line carries the ad type label and the ad's id, e.g.
 * "[Interstitial] (3f2b9c1e) Loaded".
 */
class AdTypeLogger(
    private val adTypeLabel: String,
    private val uuid: String
) {
    private val category = Category(adTypeLabel)

    fun log(level: Level = Level.INFO, message: () -> String) =
        XMediatorLogger.log(level, category) { "($uuid) ${message()}" }
}
