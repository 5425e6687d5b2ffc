/*
 * Models the outcome of resolving a waterfall as a closed set of two cases: a load result paired
 * with a possibly null adapter, or an HTTP error.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

internal sealed class ResolveWaterfallResult {
    data class Success(
        val loadResult: InternalLoadResult,
        val adapter: Loadable?,
    ) : ResolveWaterfallResult()

    data class Failure(
        val httpError: HttpError,
    ) : ResolveWaterfallResult()
}
