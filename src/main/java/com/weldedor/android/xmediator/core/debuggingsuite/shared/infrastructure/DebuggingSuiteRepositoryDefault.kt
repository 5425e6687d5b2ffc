/*
 * Holds debugging-suite state as two StateFlows that callers change through setters and observers
 * read as plain Flows. App details start as null and the initialization status starts as
 * NotInitialized. Each setter replaces the current value, and because StateFlow skips a value
 * equal to the current one, setting an equal value again emits nothing new. A successful
 * initialization result also hands its partner list to the partner repository.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.PartnerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.InitializationStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

internal class DebuggingSuiteRepositoryDefault(
    private val partnerRepository: PartnerRepository
) : DebuggingSuiteRepository {

    private val _appDetails = MutableStateFlow<AppDetails?>(null)
    override val appDetails: Flow<AppDetails?> = _appDetails

    private val _initializationStatus = MutableStateFlow<InitializationStatus>(InitializationStatus.NotInitialized)
    override val initializationStatus: Flow<InitializationStatus> = _initializationStatus

    override fun setInitializationResult(result: Either<InitResult.Error, InitResponse>) {

        if (result is Either.Success) {
            // Partners are saved before the status is published, so the save call has already
            // returned by the time Success is set.
            partnerRepository.save(result.value.partners)
            _initializationStatus.value = InitializationStatus.Success
        } else {
            _initializationStatus.value = InitializationStatus.Failed
        }

        XMediatorLogger.info(Category.debuggingSuite) { "Initilization result set" }
    }

    override fun setAppDetails(appDetails: AppDetails) {

        XMediatorLogger.info(Category.debuggingSuite) { "App details set" }

        _appDetails.value = appDetails
    }
}
