package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One network instance, shared by the initialization, the bids and the waterfalls. Initializations
 * run one at a time, so a network already initialized with the same params is not initialized
 * again.
 */
internal class MediationNetworkWrapper(val initializableNetwork: MediationNetwork) {

    private val mutex = Mutex()

    /**
     * timeout, in milliseconds, bounds the initialization; null waits for it. A network that throws
     * gives an Initialization error.
     */
    suspend fun initIfRequired(
        initPartner: InitPartner,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        timeout: Long?,
    ): Either<AdapterLoadError, Unit> = mutex.withLock {
        try {
            val initialized = initializableNetwork.isInitialized(initPartner.params, application)
            if (initialized is Either.Success && initialized.value) return@withLock success(Unit)
            if (timeout == null) {
                initializableNetwork.initialize(initPartner.params, application, activityWeakReference)
            } else {
                withTimeoutOrNull(timeout) {
                    initializableNetwork.initialize(initPartner.params, application, activityWeakReference)
                } ?: error(AdapterLoadError.Timeout)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error(AdapterLoadError.Initialization)
        }
    }
}
