/*
 * Builds the "sdk" JSON object of a waterfall request from AppDetails: the platform, the SDK
 * version sent as "version", an optional client version and the adapter version map as is.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.AppDetails
import com.google.gson.annotations.SerializedName

internal data class SdkInfoDto(
    @SerializedName("platform") val platform: String,
    @SerializedName("version") val version: String,
    @SerializedName("client_version") val clientVersion: String?,
    @SerializedName("adapter_versions") val adapterVersions: Map<String, String>,
)

internal fun AppDetails.toSdkInfoDto() = SdkInfoDto(
    platform = platform,
    version = sdkVersion,
    clientVersion = clientVersion,
    adapterVersions = adapterVersions,
)
