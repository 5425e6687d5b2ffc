/*
 * Clears the stored selected network through the repository.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository

internal class ClearSelectedNetwork(
    private val selectedNetworkRepository: SelectedNetworkRepository
) {

    /**
     * Suspends until the repository finishes clearing.
     */
    suspend fun execute() {
        selectedNetworkRepository.clearSelectedNetwork()
    }
}
