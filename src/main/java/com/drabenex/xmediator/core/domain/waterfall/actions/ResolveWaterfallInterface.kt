/*
 * Declares the suspending entry points for resolving a waterfall from a bid result and custom
 * properties. Both return an Either with the failure type first and the success type second, and
 * they differ only in which result types they use.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

internal interface ResolveWaterfallInterface {
    suspend operator fun invoke(bidResults: BidResult, customProperties: CustomProperties): Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>

    suspend fun resolveFFI(bidResults: BidResult, customProperties: CustomProperties): Either<WaterfallFailure, WaterfallLoaded>
}
