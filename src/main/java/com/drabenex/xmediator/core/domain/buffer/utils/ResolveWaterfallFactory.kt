/*
 * Builds the waterfall resolver for a placement. The XMediatorToggles refactor flag decides which
 * DIComponent builder is used. Both branches pass the same arguments, so callers get a
 * ResolveWaterfallInterface either way.
 */
package com.drabenex.xmediator.core.domain.buffer.utils

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.lang.ref.WeakReference

object ResolveWaterfallFactory {

    /**
     * Each call makes a new notifier service keyed by placement id, ad type and uuid, so resolvers
     * never share one.
     */
    internal fun createResolveWaterfall(
        placement: Placement,
        uuid: String,
        test: Boolean,
        application: Application,
        verbose: Boolean,
        weakReference: WeakReference<Activity>
    ): ResolveWaterfallInterface {
        // The toggle is read on every call, so resolvers created before and after it changes can
        // be of different kinds.
        return if(XMediatorToggles.isFullscreenRefactorEnabled) {
            DIComponent.createResolveWaterfallFFI(
                placementId = placement.placementId,
                adType = placement.adType,
                uuid = uuid,
                test = test,
                verbose = verbose,
                application = application,
                activityWeakReference = WeakReference(weakReference.get()),
                notifierService = DIComponent.createNotifierService(
                    placement.placementId,
                    placement.adType,
                    uuid
                )
            )
        } else {
            DIComponent.createResolveWaterfall(
                placementId = placement.placementId,
                adType = placement.adType,
                uuid = uuid,
                test = test,
                verbose = verbose,
                application = application,
                activityWeakReference = WeakReference(weakReference.get()),
                notifierService = DIComponent.createNotifierService(
                    placement.placementId,
                    placement.adType,
                    uuid
                )
            )
        }
    }
}
