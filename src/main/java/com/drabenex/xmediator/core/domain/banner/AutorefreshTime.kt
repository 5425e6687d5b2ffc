package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

/**
 * How long a loaded banner stays before it reloads itself. The waterfall of each load sets it.
 */
internal sealed class AutorefreshTime {
    object Never : AutorefreshTime()

    data class Every(val milliseconds: Long) : AutorefreshTime()

    companion object {
        /**
         * A waterfall with no autorefresh, or one of zero or less, never refreshes.
         */
        fun from(loadResult: InternalLoadResult): AutorefreshTime =
            loadResult.adConfiguration?.autoRefresh?.takeIf { it > 0 }?.let { Every(it) } ?: Never
    }
}
