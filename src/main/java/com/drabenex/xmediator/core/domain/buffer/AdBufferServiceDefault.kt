/*
 * Preloads one ad per configured placement and hands it out on request, loading a replacement each
 * time one is taken. start launches a load for each placement that is neither buffered nor
 * loading. Each load fetches bids on the IO dispatcher, turns them into an AdBuffer through
 * resolve, and either stores the result or schedules a retry with a growing delay. The buffers map
 * and the loading set are shared by every load and lookup, and they are changed only from code
 * running on the main dispatcher. Subclasses change how bids become an AdBuffer by overriding
 * resolve.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.utils.ResolveWaterfallFactory
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.short
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The starting number of the retry exponent.
 */
private const val INITIAL_RETRY_EXPONENT = 0

/**
 * A placement whose load fails is loaded again after RETRY_BASE_DELAY_MILLIS * 2^exponent, the
 * exponent growing by one per failure in a row up to MAX_RETRY_EXPONENT: 1 s, 2 s, 4 s ... 64 s.
 */
private const val RETRY_BASE_DELAY_MILLIS = 1000L
/**
 * Only the shift is capped, while the exponent keeps growing. For example, retryExponent 9 still
 * shifts by 6, so retries from the seventh failure in a row onward all wait 64000 ms.
 */
private const val MAX_RETRY_EXPONENT = 6

/**
 * Keeps one loaded ad per placement of the buffer configuration, all on the main thread. An ad
 * taken from the buffer is replaced by a new load of its placement.
 */
internal open class AdBufferServiceDefault(
    protected val dispatchers: CoroutineDispatchers,
    protected val application: Application,
) : AdBufferService {

    /**
     * SupervisorJob keeps one failed load coroutine from cancelling the scope and every other
     * placement's load with it. Nothing here cancels the scope, so loads and retries run for the
     * life of the object.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatchers.main)
    /**
     * Holds only filled buffers. An entry is removed when it is taken, so a placement is in at
     * most one of buffers and loading at a time.
     */
    private val buffers = mutableMapOf<Placement, AdBuffer>()
    /**
     * Marks each placement that has a load or a pending retry in flight, so start skips it instead
     * of launching a second load.
     */
    private val loading = mutableSetOf<Placement>()
    /**
     * These three are read when each attempt runs, so calling start again changes the settings for
     * loads and retries that are already waiting.
     */
    protected var test = false
    protected var verbose = false
    protected var activityWeakReference: WeakReference<Activity> = WeakReference(null)

    override fun start(
        test: Boolean,
        verbose: Boolean,
        activityWeakReference: WeakReference<Activity>,
        bufferConfiguration: BufferConfiguration
    ) {
        this.test = test
        this.verbose = verbose
        this.activityWeakReference = activityWeakReference
        // The filter runs in a main-dispatcher coroutine, on the same thread that writes buffers
        // and loading.
        coroutineScope.launch {
            bufferConfiguration.placements
                .filter { it !in buffers && it !in loading }
                .forEach { load(it, INITIAL_RETRY_EXPONENT) }
        }
    }

    /**
     * Switching to main keeps the lookup and removal from racing the load coroutines. For example,
     * a filled ad for "p1" is returned once, and later calls return null until its refill
     * succeeds.
     */
    override suspend fun getAdBuffered(placementId: String, adType: AdType): AdBuffer? =
        withContext(dispatchers.main) { takeBuffered(Placement(placementId, adType)) }

    /**
     * Only AdBufferServiceRefactor serves loads with a listener.
     */
    override suspend fun getAdBuffered(
        placementId: String,
        adType: AdType,
        activityWeakReference: WeakReference<Activity>,
        customProperties: CustomProperties,
        loadListener: LoadListener?,
        test: Boolean,
        verbose: Boolean,
    ): Either<WaterfallFailure, WaterfallLoaded> =
        error(WaterfallFailure.RequestError(HttpError.Unexpected("Unexpected flow")))

    /**
     * Returns the buffered ad of the placement, if one is filled, and starts loading its successor.
     */
    protected fun takeBuffered(placement: Placement): AdBuffer? =
        buffers[placement]?.takeIf { it.isFill() }?.also {
            log { "(${placement.placementId}) Buffered ${placement.adType.longName} taken" }
            // The entry is removed before the refill starts. The new load begins at exponent 0
            // however many retries the previous fill needed.
            buffers.remove(placement)
            load(placement, INITIAL_RETRY_EXPONENT)
        }

    /**
     * The placement is marked as loading synchronously, before the coroutine runs, so a start that
     * runs in between sees the load as in flight.
     */
    private fun load(placement: Placement, retryExponent: Int) {
        loading += placement
        coroutineScope.launch {
            // A fresh id for each attempt ties that attempt's bid request to its waterfall
            // resolution.
            val uuid = UUID.randomUUID().short()
            // Bidding runs off the main thread, and the result comes back to the main dispatcher
            // before any shared state is touched.
            val bidResult = withContext(dispatchers.io) {
                // The activity is read again on each attempt, so a retry uses the reference from
                // the latest start, or null if that activity was collected.
                DIComponent.createFullscreenBids(
                    placementId = placement.placementId,
                    adType = placement.adType,
                    application = application,
                    activityWeakReference = WeakReference(activityWeakReference.get()),
                    uuid = uuid
                )()
            }
            val adBuffer = resolve(placement, uuid, bidResult)
            // The placement moves from loading to buffers with no suspension point in between, so
            // no other main-thread code can see it in neither collection.
            loading -= placement
            if (adBuffer.isFill()) {
                log { "(${placement.placementId}) ${placement.adType.longName} buffered" }
                buffers[placement] = adBuffer
            } else {
                // For example, the third failure in a row has retryExponent 2, giving 1000 shl 2 =
                // 4000 ms.
                val delayMillis = RETRY_BASE_DELAY_MILLIS shl minOf(retryExponent, MAX_RETRY_EXPONENT)
                log { "(${placement.placementId}) ${placement.adType.longName} not buffered, retrying in $delayMillis ms" }
                // Without this, a start during the delay would find the placement in neither
                // collection and launch a second load next to the retry.
                loading += placement
                delay(delayMillis)
                // The retry launches a new coroutine at the next exponent. There is no attempt
                // limit, so a placement that never fills retries every 64 s.
                load(placement, retryExponent + 1)
            }
        }
    }

    /**
     * The base resolution runs the regular waterfall with empty CustomProperties and the stored
     * test, verbose and activity settings, and AdBuffer.isFill judges the outcome.
     */
    protected open suspend fun resolve(placement: Placement, uuid: String, bidResult: BidResult): AdBuffer =
        AdBuffer(
            waterfallResult = ResolveWaterfallFactory.createResolveWaterfall(
                placement, uuid, test, application, verbose, activityWeakReference
            )(bidResult, CustomProperties()),
            bidResult = bidResult,
            placement = placement
        )

    protected fun log(message: () -> String) = XMediatorLogger.info(Category("Buffer"), message)
}
