/*
 * Copies the app key, identifier and version from AppDetails into the JSON object that a waterfall
 * request sends under "app".
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.AppDetails
import com.google.gson.annotations.SerializedName

internal data class AppInfoDto(
    @SerializedName("app_key") val appKey: String,
    @SerializedName("identifier") val identifier: String,
    @SerializedName("version") val version: String,
)

internal fun AppDetails.toAppInfoDto() = AppInfoDto(
    appKey = appKey,
    identifier = identifier,
    version = version,
)
