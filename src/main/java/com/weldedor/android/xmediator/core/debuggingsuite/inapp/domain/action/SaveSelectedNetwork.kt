/*
 * Stores a chosen network through the repository's update; the parameter type admits only
 * successful network statuses.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus

internal class SaveSelectedNetwork(
    private val selectedNetworkRepository: SelectedNetworkRepository
) {

    suspend fun execute(network: NetworkStatus.Successful) {
        selectedNetworkRepository.update(network)
    }
}
