package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

/**
 * Returns the stored waterfallResultFFI as is; no new result is built.
 */
internal fun AdBuffer.toResult(): Either<WaterfallFailure, WaterfallLoaded> = waterfallResultFFI
