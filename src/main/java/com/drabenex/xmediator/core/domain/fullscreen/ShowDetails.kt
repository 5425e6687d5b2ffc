/*
 * Pairs a show's timing with an optional ShowError, null by default.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.api.entities.ShowError

data class ShowDetails(val timeToShow: Long, val showError: ShowError? = null)
