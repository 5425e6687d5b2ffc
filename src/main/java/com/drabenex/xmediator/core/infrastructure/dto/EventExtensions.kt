/*
 * Maps every tracking Event to its NotifierApi name constant; the when has no else branch, so a
 * new Event case will not compile until it is mapped here.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.Event
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi

internal fun Event.eventName() = when(this) {
    Event.MatchedRequest -> NotifierApi.MATCHED_REQUEST
    Event.UnmatchedRequest -> NotifierApi.UNMATCHED_REQUEST
    Event.Impression -> NotifierApi.IMPRESSION
    Event.ImpressionError -> NotifierApi.IMPRESSION_ERROR
    Event.Click -> NotifierApi.CLICK
    Event.EarnedReward -> NotifierApi.EARNED_REWARD
}
