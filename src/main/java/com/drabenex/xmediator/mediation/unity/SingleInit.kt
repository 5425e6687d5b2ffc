package com.drabenex.xmediator.mediation.unity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * Records the params of the last successful initialization; the network counts as initialized only
 * for the same params.
 */
internal class SingleInit {
    @Volatile
    private var lastInitParams: UnityInitParams? = null

    fun isInitializedFor(initParams: UnityInitParams): Either<AdapterLoadError, Boolean> =
        (lastInitParams == initParams).success()

    fun wasInitializedWith(initParams: UnityInitParams) {
        lastInitParams = initParams
    }
}
