/*
 * Lists the kinds of tracking event, from request matching to rewards.
 */
package com.drabenex.xmediator.core.domain.tracking

enum class Event {
    MatchedRequest,
    UnmatchedRequest,
    Impression,
    ImpressionError,
    Click,
    EarnedReward
}
