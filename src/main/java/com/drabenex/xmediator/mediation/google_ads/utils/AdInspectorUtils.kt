/*
 * Opens the Google Mobile Ads inspector after marking a fixed id and the DeviceInformation id as
 * test devices, then runs the callback when the inspector closes.
 */
package com.drabenex.xmediator.mediation.google_ads.utils

import android.content.Context
import com.drabenex.xmediator.core.utils.DeviceInformation
import com.google.android.gms.ads.MobileAds

fun openAdInspector(context: Context, adInspectorClosedCallback: Runnable) {
    val testDevicesIds = listOf("B3EEABB8EE11C2BE770B684D95219ECB", DeviceInformation(context).deviceId)
    // toBuilder keeps the other request settings, but setTestDeviceIds replaces any earlier test
    // id list with these two.
    MobileAds.setRequestConfiguration(
        MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(testDevicesIds).build()
    )

    MobileAds.openAdInspector(context) { adInspectorClosedCallback.run() }
}
