/*
 * Converts domain show details into their DTO, encoding any ShowError as a snake_case string.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails

internal fun ShowDetails.toDto() = ShowDetailsDto(
    timeToShow = timeToShow,
    error = showError?.toShowErrorString(),
)

/**
 * For ShowFailed, the adapter code and error name are appended, so adapterCode 3 with errorName
 * "timeout" yields "show_failed_3_timeout".
 */
internal fun ShowError.toShowErrorString() = when(this) {
    ShowError.NotRequested -> "not_requested"
    ShowError.NoLongerAvailable -> "no_longer_available"
    ShowError.AlreadyUsed -> "already_used"
    ShowError.Loading -> "loading"
    is ShowError.ShowFailed -> "show_failed_${buildNetworkErrorString(adapterCode, errorName)}"
}

/**
 * Joins whichever parts are present with an underscore; when both are null the literal text "null"
 * is used, so the result is never empty.
 */
private fun buildNetworkErrorString(adapterCode: Int?, errorName: String?) = when {
    adapterCode != null && errorName != null -> "${adapterCode}_${errorName}"
    adapterCode != null -> "$adapterCode"
    errorName != null -> errorName
    else -> "null"
}
