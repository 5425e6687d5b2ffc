/*
 * JSON form of show details: the time to show and an optional error string.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.google.gson.annotations.SerializedName

internal data class ShowDetailsDto(
    @SerializedName("time_to_show") val timeToShow: Long,
    @SerializedName("error") val error: String?,
)
