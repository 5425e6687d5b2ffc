/*
 * Resolves the selected network by reading the stored partner name and checking it against the
 * current statuses from NetworkStatusService.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService

internal class GetSelectedNetwork(
    private val selectedNetworkRepository: SelectedNetworkRepository,
    private val networkStatusService: NetworkStatusService,
) {

    // Returns the stored network name only if it is still among the successfully loaded networks.
    suspend fun execute(): String? {
        val selectedNetworkPartnerName = selectedNetworkRepository.readNetworkName()
        // When nothing is stored, the status service is never queried.
        if (selectedNetworkPartnerName == null) {
            return null
        }
        // Matching uses exact partnerName equality, so a stored name whose network is now absent
        // or not Successful yields null, and the stored value stays in the repository.
        return networkStatusService.getNetworksStatus()
            .filterIsInstance<NetworkStatus.Successful>()
            .firstOrNull { it.partnerName == selectedNetworkPartnerName }?.partnerName
    }
}
