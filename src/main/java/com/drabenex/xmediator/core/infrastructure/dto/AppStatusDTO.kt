/*
 * Maps AppStatus into the "app_status" JSON of a waterfall request: the foreground flag and the
 * session duration, both copied as they are.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus
import com.google.gson.annotations.SerializedName

internal data class AppStatusDTO(
    @SerializedName("foreground") val foreground: Boolean,
    @SerializedName("session_duration") val sessionDuration: Long,
) {
    companion object {
        fun from(appStatus: AppStatus) = AppStatusDTO(
            foreground = appStatus.foreground,
            sessionDuration = appStatus.sessionDuration,
        )
    }
}
