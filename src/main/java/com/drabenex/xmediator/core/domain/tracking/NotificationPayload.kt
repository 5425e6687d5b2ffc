/*
 * Groups everything sent with a notification: placement, session, app, load outcome, user
 * properties, ad type, device and optional show details.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

data class NotificationPayload(
    val placementId: String,
    val sessionId: String,
    val appDetails: AppDetails,
    val loadResult: InternalLoadResult,
    val userProperties: UserProperties,
    val type: AdType,
    val device: Device,
    val showDetails: ShowDetails?
)
