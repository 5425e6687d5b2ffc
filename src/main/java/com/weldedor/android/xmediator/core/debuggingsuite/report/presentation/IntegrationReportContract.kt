package com.weldedor.android.xmediator.core.debuggingsuite.report.presentation

import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.AppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import kotlinx.coroutines.flow.Flow

/**
 * What the integration report screen collects from its presenter.
 */
internal interface IntegrationReportContract {
    val appInfoUI: Flow<AppInfo>
    val networkInfo: Flow<NetworkInfo>

    fun onCleared()
}
