package com.drabenex.xmediator.core.utils.logging

/**
 * The part of the SDK a log line comes from. Other modules add their own categories as extensions
 * of the companion (e.g. Category.google).
 */
class Category(val name: String) {

    companion object {
        val waterfall = Category("WATERFALL")
        val prebid = Category("PREBID")
        val mediation = Category("MEDIATION")
        val errorTracking = Category("ERROR-TRACKING")
        val XMediatorAdsInit = Category("XMEDIATOR-ADS-INIT")
        val debuggingSuite = Category("DEBUGGING-SUITE")
    }
}
