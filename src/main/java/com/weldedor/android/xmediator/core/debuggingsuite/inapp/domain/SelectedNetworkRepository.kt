/*
 * Suspending storage for one selected network: save a successful one, read its name or null, clear
 * it.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain

import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus

internal interface SelectedNetworkRepository {

    suspend fun update(network: NetworkStatus.Successful)

    suspend fun readNetworkName(): String?

    suspend fun clearSelectedNetwork()
}
