package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceInformation

/**
 * One instance of a waterfall: the network (name and MediationNetwork class) and the params its
 * adapter loads with. timeout, in milliseconds, bounds the load when present.
 */
internal data class WaterfallAdapterConfiguration(
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Double?,
    val confidence: Int,
    val timeout: Long?,
    val params: Map<String, Any>,
) {
    fun toInstanceInformation() = InstanceInformation(id = id, name = name, ecpm = ecpm)
}

/**
 * How long, in milliseconds, a loaded ad of this instance may wait for its show, from the
 * instance's "impression_timeout" param. Null when no instance (or no such param) is given.
 */
internal val WaterfallAdapterConfiguration?.impressionTimeout: Long?
    get() = (this?.params?.get("impression_timeout") as? Number)?.toLong()
