/*
 * Assembles NotificationPayload values for one placement and ad type. App details are fixed when
 * the factory is created. Session id, user properties and device are read fresh from their
 * services on every build.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

internal class NotificationPayloadFactory(
    private val placementId: String,
    private val adType: AdType,
    private val appDetails: AppDetails,
    private val userPropertiesService: UserPropertiesService,
    private val sessionParamsRepository: SessionParamsRepository,
    private val deviceProvider: DeviceProvider
) {
    /**
     * Two payloads from one factory can differ in session id, user properties or device if those
     * change between calls. Placement, ad type and app details always match the factory's own
     * values.
     */
    suspend fun build(loadResult: InternalLoadResult, showDetails: ShowDetails? = null): NotificationPayload =
        NotificationPayload(
            placementId = placementId,
            sessionId = sessionParamsRepository.sessionId,
            appDetails = appDetails,
            loadResult = loadResult,
            userProperties = userPropertiesService.getAllProperties(),
            type = adType,
            device = deviceProvider.get(),
            showDetails = showDetails
        )
}
