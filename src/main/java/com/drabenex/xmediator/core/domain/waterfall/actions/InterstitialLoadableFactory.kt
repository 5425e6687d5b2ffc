/*
 * Creates interstitial adapters: the LoadableFactory for that ad type, with no settings of its
 * own.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import java.lang.ref.WeakReference

/**
 * Params, application and the weak activity reference reach the network unchanged. The network's
 * Either, whether error or adapter, is returned as it is.
 */
internal class InterstitialLoadableFactory : LoadableFactory {
    override suspend fun create(
        mediationNetwork: MediationNetwork,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, Loadable> =
        mediationNetwork.createInterstitialAdapter(params, application, activityWeakReference)
}
