package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * Records the params of the last initialization; the network counts as initialized only for the
 * same params.
 */
internal class SingleInit {
    @Volatile
    var lastInitParams: IronSourceInitParams? = null
        private set

    fun isInitializedFor(initParams: IronSourceInitParams): Either<AdapterLoadError, Boolean> =
        (lastInitParams == initParams).success()

    fun wasInitializedWith(initParams: IronSourceInitParams) {
        lastInitParams = initParams
    }
}
