package com.weldedor.android.xmediator.core.debuggingsuite.report.presentation

import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.AppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Presenter used before the SDK is initialized: no app info, and the not initialized message.
 */
internal class IntegrationReportNotInitialized : IntegrationReportContract {
    override val appInfoUI: Flow<AppInfo> = emptyFlow()
    override val networkInfo: Flow<NetworkInfo> = flowOf(NetworkInfo.SdkNotInitialized)

    override fun onCleared() {
        // No-op
    }
}
