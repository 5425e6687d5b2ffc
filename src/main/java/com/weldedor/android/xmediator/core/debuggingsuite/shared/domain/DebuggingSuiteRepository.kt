/*
 * Shared state between SDK initialization and the report actions: GetAppInfo waits on appDetails
 * and GetNetworksInfo follows initializationStatus.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import kotlinx.coroutines.flow.Flow

/**
 * Holds what the SDK initialization left for the debugging suite to show.
 */
internal interface DebuggingSuiteRepository {
    /**
     * Null until setAppDetails; GetAppInfo drops nulls, so the app section stays empty until then.
     */
    val appDetails: Flow<AppDetails?>
    val initializationStatus: Flow<InitializationStatus>

    fun setInitializationResult(result: Either<InitResult.Error, InitResponse>)

    fun setAppDetails(appDetails: AppDetails)
}
