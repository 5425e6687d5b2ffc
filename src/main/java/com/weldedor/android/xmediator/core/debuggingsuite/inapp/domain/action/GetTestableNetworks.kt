/*
 * Lists testable networks: only Successful statuses from NetworkStatusService, ordered by
 * partnerName.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService

internal class GetTestableNetworks(
    private val networkStatusService: NetworkStatusService
) {

    suspend fun execute(): List<NetworkStatus.Successful> {
        return networkStatusService.getNetworksStatus()
            .filterIsInstance<NetworkStatus.Successful>()
            .sortedBy { it.partnerName }
    }
}
