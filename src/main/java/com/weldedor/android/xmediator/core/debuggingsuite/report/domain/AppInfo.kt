/*
 * Holds the app section of the integration report and renders it as one text line.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain

import com.drabenex.xmediator.core.api.entities.ConsentInformation

/**
 * The app section of the integration report.
 */
internal data class AppInfo(
    val appKey: String,
    val sdkVersion: String,
    val appVersion: String,
    val bundleId: String,
    val ifa: String?,
    val xIfa: String,
    val consentInformation: ConsentInformation
) {
    /**
     * A null ifa prints as "null". The consent part is whatever ConsentInformation's toString
     * gives.
     */
    fun appInfoMessage() =
        "App info: appKey=$appKey, sdkVersion=$sdkVersion, appVersion=$appVersion, bundleId=$bundleId, " +
            "ifa=$ifa, xIfa=$xIfa, consent=$consentInformation"
}
