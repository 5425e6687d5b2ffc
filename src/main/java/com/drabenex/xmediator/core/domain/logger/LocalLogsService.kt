package com.drabenex.xmediator.core.domain.logger

/**
 * Whether the back end asks this app to keep its SDK logs on the device.
 */
internal interface LocalLogsService {
    fun update(enabled: Boolean)
}
