/*
 * Shapes the JSON body of one error report posted to xmediator/errors, with Gson writing each
 * field under its SerializedName key.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure

import com.drabenex.xmediator.core.infrastructure.dto.AppInfoDto
import com.drabenex.xmediator.core.infrastructure.dto.AppStatusDTO
import com.drabenex.xmediator.core.infrastructure.dto.DeviceDTO
import com.drabenex.xmediator.core.infrastructure.dto.SdkInfoDto
import com.google.gson.annotations.SerializedName

/**
 * sessionId is null while no init answer is stored, type is the report type in lower case (crash
 * or anr), and message is the text ErrorMessageBuilder made from the report.
 */
internal data class ErrorReportDto(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("app") val app: AppInfoDto,
    @SerializedName("sdk") val sdk: SdkInfoDto,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("app_status") val appStatus: AppStatusDTO,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
    @SerializedName("type") val type: String,
    @SerializedName("owner") val owner: String,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("thread") val thread: String,
    @SerializedName("message") val message: String,
)
