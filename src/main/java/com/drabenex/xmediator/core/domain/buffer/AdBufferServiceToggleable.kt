/*
 * Chooses between the default buffer and the refactor buffer. start reads
 * XMediatorToggles.isFullscreenRefactorEnabled at call time and starts only one of them. Each
 * lookup, however, always goes to a fixed delegate: the plain one to the default buffer and the
 * listener one to the refactor buffer. Both delegates are created lazily on first use.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.lang.ref.WeakReference

internal class AdBufferServiceToggleable(
    val dispatchers: CoroutineDispatchers,
    val application: Application,
) : AdBufferService {

    /**
     * The delegate is lazy, so start and later lookups share one instance.
     */
    private val adBufferServiceDefault: AdBufferServiceDefault by lazy {
        AdBufferServiceDefault(dispatchers, application)
    }

    private val adBufferServiceRefactor: AdBufferServiceRefactor by lazy {
        AdBufferServiceRefactor(dispatchers, application)
    }

    override fun start(
        test: Boolean,
        verbose: Boolean,
        activityWeakReference: WeakReference<Activity>,
        bufferConfiguration: BufferConfiguration
    ) {
        // The toggle is read on each start. Changing it later does not stop a buffer that has
        // already started.
        if (XMediatorToggles.isFullscreenRefactorEnabled) {
            adBufferServiceRefactor.start(test, verbose, activityWeakReference, bufferConfiguration)
        } else {
            adBufferServiceDefault.start(test, verbose, activityWeakReference, bufferConfiguration)
        }
    }

    override suspend fun getAdBuffered(
        placementId: String,
        adType: AdType
    ): AdBuffer? {
        // With the toggle on, this delegate was never started, so its map stays empty and the call
        // returns null.
        return adBufferServiceDefault.getAdBuffered(placementId, adType)
    }

    override suspend fun getAdBuffered(
        placementId: String,
        adType: AdType,
        activityWeakReference: WeakReference<Activity>,
        customProperties: CustomProperties,
        loadListener: LoadListener?,
        test: Boolean,
        verbose: Boolean,
    ): Either<WaterfallFailure, WaterfallLoaded> {
        // With the toggle off, the refactor buffer was never started, so takeBuffered finds
        // nothing and every call bids and resolves on demand.
        return adBufferServiceRefactor.getAdBuffered(
            placementId,
            adType,
            activityWeakReference,
            customProperties,
            loadListener,
            test,
            verbose,
        )
    }
}
