/*
 * Converts the back end's waterfall JSON into the domain Waterfall, turning each instance into a
 * WaterfallAdapterConfiguration in the order they arrive. Missing ids and lists become empty and a
 * missing confidence threshold becomes 0, while auto refresh and notify params stay null.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.google.gson.annotations.SerializedName

/**
 * The back end's waterfall. Times are in milliseconds; fields the back end leaves out arrive as
 * null.
 */
internal data class WaterfallResponseDTO(
    @SerializedName("waterfall_id") val waterfallId: String?,
    @SerializedName("lifecycle_id") val lifecycleId: String?,
    @SerializedName("instances") val instances: List<WaterfallInstanceDTO>?,
    @SerializedName("confidence_timeout") val confidenceTimeout: Long?,
    @SerializedName("confidence_threshold") val confidenceThreshold: Int?,
    @SerializedName("auto_refresh") val autoRefresh: Long?,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>?,
) {
    /**
     * With no confidence timeout, instances are never skipped for time (Long.MAX_VALUE).
     */
    fun toWaterfall(): Waterfall = Waterfall(
        id = waterfallId.orEmpty(),
        lifecycleId = lifecycleId.orEmpty(),
        instances = instances.orEmpty().map { it.toConfiguration() },
        confidenceTimeout = confidenceTimeout ?: Long.MAX_VALUE,
        confidenceThreshold = confidenceThreshold ?: 0,
        autoRefresh = autoRefresh,
        notifyParams = notifyParams,
    )
}

internal data class WaterfallInstanceDTO(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("classname") val classname: String?,
    @SerializedName("ecpm") val ecpm: Double?,
    @SerializedName("confidence") val confidence: Int?,
    @SerializedName("timeout") val timeout: Long?,
    @SerializedName("params") val params: Map<String, Any>?,
) {
    /**
     * ecpm and timeout keep their nulls, while missing strings and params become empty and a
     * missing confidence becomes 0. With a threshold of 0 as well, such an instance is not below
     * it and so is not skipped after the confidence timeout.
     */
    fun toConfiguration() = WaterfallAdapterConfiguration(
        id = id.orEmpty(),
        name = name.orEmpty(),
        classname = classname.orEmpty(),
        ecpm = ecpm,
        confidence = confidence ?: 0,
        timeout = timeout,
        params = params.orEmpty(),
    )
}
