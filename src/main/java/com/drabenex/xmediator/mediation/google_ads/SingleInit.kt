/*
 * Guards MobileAds.initialize with a mutex and a flag. Concurrent callers queue behind the first
 * one. After the SDK's completion callback, later callers find the flag set and return success
 * without touching the SDK.
 */
package com.drabenex.xmediator.mediation.google_ads

import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.google.android.gms.ads.MobileAds
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * MobileAds is initialized once per process; later calls, with any params, find it done.
 */
internal object SingleInit {
    /**
     * Serializes initialize, so a second caller waits for the first to finish instead of starting
     * a second SDK initialization.
     */
    private val mutex = Mutex()

    /**
     * Volatile because isInitialized reads the flag without taking the mutex.
     */
    @Volatile
    private var initialized = false

    /**
     * Never an error; it only reports the flag.
     */
    fun isInitialized(): Either<AdapterLoadError, Boolean> = initialized.success()

    suspend fun initialize(applicationContext: Context, initParams: GoogleInitParams): Either<AdapterLoadError, Unit> =
        mutex.withLock {
            if (!initialized) {
                // Without initialize_adapters, MobileAds leaves the mediation adapters it bundles alone.
                if (!initParams.initializeAdapters) MobileAds.disableMediationAdapterInitialization(applicationContext)
                // Suspends until the SDK's completion callback. If the caller is cancelled while
                // waiting, the flag stays false, and the next call runs the initialization again.
                suspendCancellableCoroutine { continuation ->
                    MobileAds.initialize(applicationContext) { continuation.resume(Unit) }
                }
                // Set only after the callback, so isInitialized reports false for the whole wait.
                initialized = true
            }
            Unit.success()
        }
}
