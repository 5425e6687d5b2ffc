/*
 * Turns UnityAds.initialize into one suspending call. It resumes with success when the SDK
 * completes and with AdapterLoadError.Initialization when it fails, logging the failure message.
 * Failure is returned as a value, never thrown.
 */
package com.drabenex.xmediator.mediation.unity.utils

import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.unity.UnityInitParams
import com.unity3d.ads.UnityAds
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One Unity Ads initialization, awaited until the SDK reports its outcome.
 */
internal class InitAction {

    /**
     * No timeout: the call stays suspended until one of the SDK callbacks fires or the caller is
     * cancelled.
     */
    suspend fun initialize(applicationContext: Context, initParams: UnityInitParams): Either<AdapterLoadError, Unit> =
        suspendCancellableCoroutine { continuation ->
            UnityAds.initialize(applicationContext, initParams.gameId, initParams.testMode, object : UnityAds.InitializationListener {
                override fun onInitializationComplete() {
                    // Skips the resume if the coroutine was cancelled or already resumed; resuming
                    // twice would throw.
                    if (continuation.isActive) continuation.resume(Unit.success())
                }

                override fun onInitializationFailed(message: String) {
                    // The log line is written even when the caller is no longer waiting.
                    XMediatorLogger.warning(Category.mediation) { "Unity Ads initialization failed: $message" }
                    // Same guard as on completion, so a late or repeated failure callback is
                    // dropped.
                    if (continuation.isActive) continuation.resume(AdapterLoadError.Initialization.error())
                }
            })
        }
}
