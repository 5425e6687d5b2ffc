/*
 * Maps each ad event (load result, impression, impression error, click, reward) to an Event and
 * optional ShowDetails, then hands it to notify. notify launches one coroutine per event on this
 * instance's own IO scope. That coroutine builds the payload and posts it. Events run
 * independently, so their posting order is not guaranteed. The outcome is only logged and never
 * retried.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends the tracking events of one ad. Each event is built and posted in the background, so the
 * callers never wait; with tracking off nothing is sent.
 */
internal class NotifierService(
    private val notificationPayloadFactory: NotificationPayloadFactory,
    private val notifierRepository: NotifierRepository,
    private val statsRepository: StatsRepository,
    private val trackingEnabled: Boolean,
    private val adId: String,
) {
    /**
     * With SupervisorJob, a failing event coroutine does not cancel the scope or the other events.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A waterfall with a successful instance is a matched request; any other is unmatched.
     */
    fun onLoadResult(loadResult: InternalLoadResult) {
        // An unmatched request is sent for any load result that has no successful instance,
        // including one with no instances at all.
        val event = if (loadResult.successResultOrNull() != null) Event.MatchedRequest else Event.UnmatchedRequest
        notify(event, loadResult, null)
    }

    fun onImpression(loadResult: InternalLoadResult, timeToShow: Long) =
        notify(Event.Impression, loadResult, ShowDetails(timeToShow))

    fun onImpressionError(loadResult: InternalLoadResult, timeToShow: Long, showError: ShowError) =
        notify(Event.ImpressionError, loadResult, ShowDetails(timeToShow, showError))

    fun onClick(loadResult: InternalLoadResult, timeToShow: Long) =
        notify(Event.Click, loadResult, ShowDetails(timeToShow))

    fun onEarnedReward(loadResult: InternalLoadResult, timeToShow: Long) =
        notify(Event.EarnedReward, loadResult, ShowDetails(timeToShow))

    private fun notify(event: Event, loadResult: InternalLoadResult, showDetails: ShowDetails?) {
        // Checked before launching, so with tracking off no payload is built at all.
        if (!trackingEnabled) return
        coroutineScope.launch {
            val payload = notificationPayloadFactory.build(loadResult, showDetails)
            val result = notifierRepository.notify(event, payload)
            // A failed post is only logged at debug level and then dropped.
            if (result is Either.Error) {
                XMediatorLogger.debug(category) { "($adId) (lid:${loadResult.lifecycleId}) $event not sent: ${result.error.message}" }
            } else {
                XMediatorLogger.debug(category) { "($adId) (lid:${loadResult.lifecycleId}) $event sent" }
            }
        }
    }

    private companion object {
        val category = Category("TRACKING")
    }
}
