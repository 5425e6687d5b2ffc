package com.drabenex.xmediator.core.infrastructure.providers

import android.os.Build
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import java.util.Locale

/**
 * Reads the device on every call, so a change of language or advertising id shows in the next
 * request.
 */
internal class DeviceProviderDefault(private val xIfaProvider: XIfaProvider) : DeviceProvider {

    override suspend fun get(): Device = Device(
        ifa = xIfaProvider.getIfa(),
        xifa = xIfaProvider.getXIfa(),
        limitAdTracking = xIfaProvider.isLimitAdTrackingEnabled(),
        os = "android",
        osVersion = Build.VERSION.RELEASE ?: "",
        apiLevel = Build.VERSION.SDK_INT,
        manufacturer = Build.MANUFACTURER ?: "",
        model = Build.MODEL ?: "",
        language = Locale.getDefault().language,
    )
}
