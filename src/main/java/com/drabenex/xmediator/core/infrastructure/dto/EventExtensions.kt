package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.Event

/**
 * This when has no else branch, so adding an Event case stops compiling until it gets a name here.
 */
internal fun Event.eventName() = when(this) {
    Event.MatchedRequest -> "matched-request"
    Event.UnmatchedRequest -> "unmatched-request"
    Event.Impression -> "impression"
    Event.ImpressionError -> "impression-error"
    Event.Click -> "click"
    Event.EarnedReward -> "earned-reward"
}
