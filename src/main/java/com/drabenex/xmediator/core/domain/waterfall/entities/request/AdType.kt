package com.drabenex.xmediator.core.domain.waterfall.entities.request

/**
 * value is the name sent to the back end, longName the one shown in logs and messages.
 */
enum class AdType(val value: String, val longName: String) {
    BANNER("banner", "Banner"),
    INTERSTITIAL("interstitial", "Interstitial"),
    REWARDED("rewarded", "Rewarded")
}
