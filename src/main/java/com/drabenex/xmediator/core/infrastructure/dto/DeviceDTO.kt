/*
 * Copies a tracking Device, field for field, into the "device" JSON object of a waterfall request,
 * with each property sent under its snake_case key.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.Device
import com.google.gson.annotations.SerializedName

/**
 * ifa is the only nullable field, so a Device without one still maps, while xifa and every other
 * field must be present.
 */
internal data class DeviceDTO(
    @SerializedName("ifa") val ifa: String?,
    @SerializedName("xifa") val xifa: String,
    @SerializedName("limit_ad_tracking") val limitAdTracking: Boolean,
    @SerializedName("os") val os: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("api_level") val apiLevel: Int,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("model") val model: String,
    @SerializedName("language") val language: String,
) {
    companion object {
        fun from(device: Device) = DeviceDTO(
            ifa = device.ifa,
            xifa = device.xifa,
            limitAdTracking = device.limitAdTracking,
            os = device.os,
            osVersion = device.osVersion,
            apiLevel = device.apiLevel,
            manufacturer = device.manufacturer,
            model = device.model,
            language = device.language,
        )
    }
}
