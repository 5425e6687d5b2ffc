package com.drabenex.xmediator.core.domain.tracking

/**
 * Whether the back end knows this device as a test device, as its last init answer said.
 */
internal interface TestDeviceSettingsRepository {
    suspend fun save(isTestDevice: Boolean)
}
