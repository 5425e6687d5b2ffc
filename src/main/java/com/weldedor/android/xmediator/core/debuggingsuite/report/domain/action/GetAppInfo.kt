/*
 * Builds the app section of the integration report from the repository's app details. execute
 * emits nothing while appDetails holds null. For each non-null value it joins that value's key and
 * versions with the context's package name, the two ids from xIfaProvider and the stored consent.
 * The ids and the consent are not observed, so a change to them alone emits nothing new.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action

import android.content.Context
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.AppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

internal class GetAppInfo(
    private val application: Context,
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val xIfaProvider: XIfaProvider,
    private val consentRepository: ConsentInformationRepository
) {

    /**
     * Emits once the app details are set; the ids and the consent are read at that moment.
     */
    fun execute(): Flow<AppInfo> =
        debuggingSuiteRepository.appDetails.filterNotNull().map { appDetails ->
            AppInfo(
                appKey = appDetails.appKey,
                sdkVersion = appDetails.sdkVersion,
                appVersion = appDetails.version,
                bundleId = application.packageName,
                ifa = xIfaProvider.getIfa(),
                xIfa = xIfaProvider.getXIfa(),
                consentInformation = consentRepository.get()
            )
        }
}
