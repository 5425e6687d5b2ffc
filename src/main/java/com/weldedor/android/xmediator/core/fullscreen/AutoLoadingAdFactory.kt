/*
 * Builds one AutoLoadingFullscreen per placement, wiring it to the shared wrapper factory, the
 * eCPM service and a retry policy driven by a visibility-aware timer. Each create call makes its
 * own Main-dispatched scope on a SupervisorJob and hands it to that ad's timer, so a failing child
 * job there does not cancel its siblings.
 */
package com.weldedor.android.xmediator.core.fullscreen

import com.drabenex.xmediator.core.domain.core.AppVisibilityAwareTimer
import com.drabenex.xmediator.core.domain.core.RetryLoad
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.short
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AutoLoadingAdFactory<T>(
    private val fullscreenWrapperFactory: FullscreenWrapperFactory<T>,
    private val notifiedEcpmService: NotifiedEcpmService
) {
    /**
     * Retry settings are read from the session repository on every call, and the timer's tag is a
     * shortened random UUID, so two ads for the same placement still get distinct timers.
     */
    fun create(placementId: String): AutoLoadingFullscreen<T> =
        SupervisorJob().plus(Dispatchers.Main).let { coroutineContext ->
            CoroutineScope(coroutineContext).let { coroutineScope ->
                AutoLoadingFullscreen(
                    fullscreenWrapperFactory = fullscreenWrapperFactory,
                    placementId = placementId,
                    retryLoad = SessionParamsRepositoryDefault.fullscreenAdsRetryConfiguration.let { retryConfiguration ->
                        AppVisibilityAwareTimer(
                            scope = coroutineScope,
                            name = "autoload-retry",
                            tag = UUID.randomUUID().short()
                        ).let { timer ->
                            RetryLoad(configuration = retryConfiguration, timer = timer)
                        }
                    },
                    notifiedEcpmService = notifiedEcpmService
                )
            }
        }
}
