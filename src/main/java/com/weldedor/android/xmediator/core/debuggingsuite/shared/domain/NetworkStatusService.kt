/*
 * Contract for fetching, in a coroutine, the list of ad network statuses.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

internal interface NetworkStatusService {
    suspend fun getNetworksStatus(): List<NetworkStatus>
}
