/*
 * Reuses the default buffer's preload, take and retry logic, but builds each AdBuffer from
 * resolveFFI and answers loads that carry a listener. A request first tries to take a filled
 * buffer and reports that buffer's stored bid result to the listener. Otherwise it bids and runs
 * resolveFFI on the spot. Both paths return the Either produced by resolveFFI.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.utils.ResolveWaterfallFactory
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.prebid.entities.toPrebiddingResult
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.short
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.withContext

/**
 * Returns waterfallResultFFI, the field this file's resolve fills. waterfallResult is not read.
 */
internal fun AdBuffer.toResult(): Either<WaterfallFailure, WaterfallLoaded> = waterfallResultFFI

/**
 * The buffer of the fullscreen refactor: placements are loaded through the fast-first-impression
 * waterfall, and a load with nothing buffered for its placement is resolved at once the same way.
 */
internal class AdBufferServiceRefactor(
    dispatchers: CoroutineDispatchers,
    application: Application,
) : AdBufferServiceDefault(dispatchers, application) {

    /**
     * Runs on main so that takeBuffered shares a thread with the inherited load coroutines.
     */
    override suspend fun getAdBuffered(
        placementId: String,
        adType: AdType,
        activityWeakReference: WeakReference<Activity>,
        customProperties: CustomProperties,
        loadListener: LoadListener?,
        test: Boolean,
        verbose: Boolean,
    ): Either<WaterfallFailure, WaterfallLoaded> = withContext(dispatchers.main) {
        val placement = Placement(placementId, adType)
        // Taking a buffer also starts its refill. The listener gets the bid result recorded when
        // the ad was preloaded, not a fresh one.
        takeBuffered(placement)?.let { buffer ->
            loadListener?.onPrebiddingFinished(buffer.bidResult.toPrebiddingResult())
            return@withContext buffer.toResult()
        }
        // Nothing filled was found, so this path bids now under a new id, using the same steps as
        // a preload.
        val uuid = UUID.randomUUID().short()
        val bidResult = withContext(dispatchers.io) {
            DIComponent.createFullscreenBids(
                placementId = placementId,
                adType = adType,
                application = application,
                activityWeakReference = WeakReference(activityWeakReference.get()),
                uuid = uuid
            )()
        }
        // In both paths the listener hears that prebidding finished before any waterfall result is
        // returned.
        loadListener?.onPrebiddingFinished(bidResult.toPrebiddingResult())
        // Here test, verbose and activityWeakReference are the parameters, which shadow the fields
        // set by start, so this on-demand load uses the caller's settings and its result is never
        // buffered.
        ResolveWaterfallFactory.createResolveWaterfall(placement, uuid, test, application, verbose, activityWeakReference)
            .resolveFFI(bidResult, customProperties)
    }

    /**
     * waterfallResult holds a fixed Unexpected failure. The resolveFFI outcome goes into
     * waterfallResultFFI, which toResult returns.
     */
    override suspend fun resolve(placement: Placement, uuid: String, bidResult: BidResult): AdBuffer =
        AdBuffer(
            waterfallResult = error(ResolveWaterfallResult.Failure(HttpError.Unexpected("Unexpected flow"))),
            bidResult = bidResult,
            placement = placement,
            waterfallResultFFI = ResolveWaterfallFactory.createResolveWaterfall(
                placement, uuid, test, application, verbose, activityWeakReference
            ).resolveFFI(bidResult, CustomProperties())
        )
}
