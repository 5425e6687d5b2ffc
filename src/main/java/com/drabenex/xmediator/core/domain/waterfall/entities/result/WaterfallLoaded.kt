/*
 * Holds the adapter and load result of a loaded waterfall and lets `update` replace both until
 * `consume` is called. `consume` marks the pair as used, tells the consumed listener and returns
 * the current adapter, so callers read through the `mutable*` getters to see the latest values.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

internal class WaterfallLoaded(
    loadable: Loadable,
    loadResult: InternalLoadResult,
    private val consumedListener: WaterfallConsumedListener,
) {

    private var loadable: Loadable = loadable
    private var loadResult: InternalLoadResult = loadResult
    private var consumed = false

    val mutableLoadResult: InternalLoadResult
        get() = loadResult

    val mutableLoadable: Loadable
        get() = loadable

    internal fun update(adapter: Loadable, loadResult: InternalLoadResult) {
        // Once consumed, later updates are dropped silently, so the adapter returned by `consume`
        // is never swapped afterwards.
        if (consumed) {
            return
        }

        this.loadable = adapter
        this.loadResult = loadResult
    }

    internal fun consume(): Loadable {
        consumed = true
        consumedListener.consumed()
        return loadable
    }
}
