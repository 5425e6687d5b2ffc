/*
 * Turns the SDK initialization status into the network section of the report. Each status the
 * repository emits yields one NetworkInfo. Only Success reaches networkStatusService, whose list
 * is split by subtype into integrated and missing adapters. Because the lookup runs inside map,
 * each new Success emission queries the service again.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.InitializationStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class GetNetworksInfo(
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val networkStatusService: NetworkStatusService
) {

    /**
     * Follows the initialization status; the networks are looked up once it is Success.
     */
    fun execute(): Flow<NetworkInfo> =
        debuggingSuiteRepository.initializationStatus.map { status ->
            when (status) {
                InitializationStatus.NotInitialized -> NetworkInfo.SdkNotInitialized
                InitializationStatus.Failed -> NetworkInfo.Failed
                InitializationStatus.Success -> {
                    // getNetworksStatus suspends and map waits for it, so the next status is
                    // handled only after it returns.
                    val networksStatus = networkStatusService.getNetworksStatus()
                    NetworkInfo.Success(
                        successAdapters = networksStatus.filterIsInstance<NetworkStatus.Successful>(),
                        missingAdapters = networksStatus.filterIsInstance<NetworkStatus.MissingAdapter>()
                    )
                }
            }
        }
}
