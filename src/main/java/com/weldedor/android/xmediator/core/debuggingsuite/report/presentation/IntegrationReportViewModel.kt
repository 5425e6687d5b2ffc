package com.weldedor.android.xmediator.core.debuggingsuite.report.presentation

import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.AppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetAppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetNetworksInfo
import kotlinx.coroutines.flow.Flow

/**
 * The flows are cold and run in the collector's scope, so nothing is left to release on clear.
 */
internal class IntegrationReportViewModel(
    getAppInfo: GetAppInfo,
    getNetworksInfo: GetNetworksInfo
) : IntegrationReportContract {
    override val appInfoUI: Flow<AppInfo> = getAppInfo.execute()
    override val networkInfo: Flow<NetworkInfo> = getNetworksInfo.execute()

    override fun onCleared() {
        // No-op
    }
}
