/*
 * Reads the name of the network that filled an ad, either from a load result or from a successful
 * waterfall resolution. The result is null when no network filled.
 */
package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult

/**
 * The name of the network that filled, or null when none did.
 */
internal fun getNetworkName(loadResult: InternalLoadResult): String? =
    loadResult.successResultOrNull()?.information?.name

/**
 * Delegates to the load-result overload, using the resolved waterfall's load result.
 */
internal fun getNetworkName(
    resolveWaterfallResult: Either.Success<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>
): String? = getNetworkName(resolveWaterfallResult.value.loadResult)
