/*
 * Supplies the Device read, through a suspending call, into each WaterfallRequest build.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.tracking.Device

internal interface DeviceProvider {
    suspend fun get(): Device
}
