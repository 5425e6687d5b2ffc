/*
 * Carries the data of an initialization request as an immutable value.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus

/**
 * userProperties is non-null because InitializationRequestFactory substitutes a default, while
 * placementIds may stay null.
 */
internal data class InitializationRequest(
    val test: Boolean,
    val verbose: Boolean,
    val userProperties: UserProperties,
    val placementIds: Set<String>?,
    val appDetails: AppDetails,
    val device: Device,
    val appStatus: AppStatus,
)
