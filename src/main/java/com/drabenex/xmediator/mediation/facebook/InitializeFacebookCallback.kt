/*
 * Runs Audience Network initialization with the mediation name and placement ids from
 * FacebookInitParams. It reports the outcome through the given callback: success(Unit) on success,
 * and on failure an Initialization error after logging the SDK's message. Because the class is
 * itself a function type, an instance can be passed directly as the action of wrapCallback.
 */
package com.drabenex.xmediator.mediation.facebook

import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.facebook.ads.AudienceNetworkAds

/**
 * Starts the Audience Network initialization and hands its outcome to the callback it is given, in
 * the form wrapCallback awaits.
 */
internal class InitializeFacebookCallback(
    private val applicationContext: Context,
    private val initParams: FacebookInitParams,
) : ((Either<AdapterLoadError.Initialization, Unit>) -> Unit) -> Unit {

    override fun invoke(callback: (Either<AdapterLoadError.Initialization, Unit>) -> Unit) {
        AudienceNetworkAds.initialize(
            applicationContext,
            initParams.mediationService,
            initParams.placementIds
        ) { result ->
            if (result.isSuccess) {
                callback(success(Unit))
            } else {
                // Only this failure path logs. The SDK's message is not carried in the error
                // handed to the callback.
                XMediatorLogger.warning(Category.mediation) { "Facebook initialization failed: ${result.message}" }
                callback(error(AdapterLoadError.Initialization))
            }
        }
    }
}
