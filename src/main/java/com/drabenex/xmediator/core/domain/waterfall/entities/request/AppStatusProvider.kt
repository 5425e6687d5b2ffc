/*
 * Supplies the AppStatus read into each WaterfallRequest build.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

internal interface AppStatusProvider {
    fun get(): AppStatus
}
