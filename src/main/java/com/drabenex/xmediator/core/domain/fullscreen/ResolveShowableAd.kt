/*
 * Fetches a buffered ad for one fixed placement, ad type and activity, and wraps a successful
 * result in a ShowableAd. The constructor fixes the placement and the test and verbose flags, so
 * each call supplies only custom properties and an optional load listener.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.buffer.AdBufferService
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import java.lang.ref.WeakReference

internal class ResolveShowableAd(
    private val placementId: String,
    private val adType: AdType,
    private val activityWeakReference: WeakReference<Activity>,
    private val test: Boolean,
    private val verbose: Boolean,
    private val adBufferService: AdBufferService
) {

    /**
     * Suspends until the buffer service answers, then returns either the buffer's WaterfallFailure
     * or a new ShowableAd.
     */
    internal suspend operator fun invoke(
        customProperties: CustomProperties,
        loadListener: LoadListener?
    ): Either<WaterfallFailure, ShowableAd> {
        val either = adBufferService.getAdBuffered(
            placementId = placementId,
            adType = adType,
            activityWeakReference = activityWeakReference,
            customProperties = customProperties,
            loadListener = loadListener,
            test = test,
            verbose = verbose
        )

        // Only a success is wrapped, while an error is rebuilt around the same failure value.
        return when (either) {
            is Either.Error -> error(either.error)
            is Either.Success -> success(ShowableAd(either.value))
        }
    }
}
