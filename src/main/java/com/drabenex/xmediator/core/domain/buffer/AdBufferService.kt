/*
 * Declares the buffer of preloaded ads. start records the load settings and begins filling the
 * buffer, after which either lookup serves a placement by its id and ad type. One lookup returns
 * the raw AdBuffer or null. The other takes a listener, custom properties and test and verbose
 * flags, and returns a waterfall result.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import java.lang.ref.WeakReference

internal interface AdBufferService {

    /**
     * In the implementations shown, start stores test, verbose and the activity reference, and
     * every later preload reads them.
     */
    fun start(
        test: Boolean,
        verbose: Boolean,
        activityWeakReference: WeakReference<Activity>,
        bufferConfiguration: BufferConfiguration
    )

    /**
     * In the default implementation, null means no filled ad is buffered for this placement and ad
     * type.
     */
    suspend fun getAdBuffered(
        placementId: String,
        adType: AdType
    ): AdBuffer?

    suspend fun getAdBuffered(
        placementId: String,
        adType: AdType,
        activityWeakReference: WeakReference<Activity>,
        customProperties: CustomProperties,
        loadListener: LoadListener?,
        test: Boolean = false,
        verbose: Boolean = false,
    ): Either<WaterfallFailure, WaterfallLoaded>
}
