/*
 * Assembles an InitializationRequest. The test-ads and verbose-logging flags and the app details
 * are fixed when the factory is constructed. User properties and placement ids are passed to each
 * build call, while device data and app status are read from their providers on every call, so
 * each request reflects the state at the time it is built.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider

internal class InitializationRequestFactory(
    private val testAdsEnabled: Boolean,
    private val verboseLoggingEnabled: Boolean,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProvider,
    private val appStatusProvider: AppStatusProvider
) {

    /**
     * A null userProperties is replaced with a default UserProperties(), but a null placementIds
     * is passed through unchanged.
     */
    suspend fun build(userProperties: UserProperties?, placementIds: Set<String>?): InitializationRequest =
        InitializationRequest(
            test = testAdsEnabled,
            verbose = verboseLoggingEnabled,
            userProperties = userProperties ?: UserProperties(),
            placementIds = placementIds,
            appDetails = appDetails,
            device = deviceProvider.get(),
            appStatus = appStatusProvider.get()
        )
}
