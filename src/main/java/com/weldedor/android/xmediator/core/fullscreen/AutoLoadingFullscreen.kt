package com.weldedor.android.xmediator.core.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.core.RetryLoad
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService

/**
 * Keeps one ad of a placement loaded once load() was called: a new ad is loaded after each show,
 * and after a failed load through retryLoad, whose timer waits while the app is in the background.
 * The eCPM of each impression is handed to notifiedEcpmService. Used on the main thread.
 */
class AutoLoadingFullscreen<T> internal constructor(
    private val fullscreenWrapperFactory: FullscreenWrapperFactory<T>,
    private val placementId: String,
    private val retryLoad: RetryLoad,
    private val notifiedEcpmService: NotifiedEcpmService,
) {
    /**
     * The ad loading or loaded; null before the first load, while a retry waits and once shown.
     */
    private var ad: T? = null
    private var showListener: ShowListener? = null

    val isReady: Boolean get() = ad?.let { fullscreenWrapperFactory.isReady(it) } ?: false

    fun load() {
        if (ad == null) loadNext()
    }

    /**
     * beforeShow gets the ad just before its show, e.g. to set a Rewarded's reward listener.
     */
    fun show(activity: Activity, showListener: ShowListener?, beforeShow: (T) -> Unit = {}) {
        val ad = this.ad
        if (ad == null || !fullscreenWrapperFactory.isReady(ad)) {
            showListener?.onFailedToShow(if (ad == null) ShowError.NotRequested else ShowError.Loading)
            return
        }
        this.ad = null
        this.showListener = showListener
        beforeShow(ad)
        fullscreenWrapperFactory.show(ad, activity)
    }

    private fun loadNext() {
        log { "Loading" }
        val ad = fullscreenWrapperFactory.create(placementId)
        this.ad = ad
        fullscreenWrapperFactory.setListeners(ad, AutoLoadListener(ad), AutoShowListener())
        fullscreenWrapperFactory.load(ad)
    }

    private fun log(message: () -> String) =
        XMediatorLogger.info(Category("AutoLoading")) { "($placementId) ${message()}" }

    private inner class AutoLoadListener(private val loadingAd: T) : LoadListener {
        override fun onLoaded(loadResult: LoadResult) {
            log { "Loaded" }
            retryLoad.reset()
        }

        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
            if (ad !== loadingAd) return
            log { "Failed to load: $loadError" }
            ad = null
            retryLoad { load() }
        }
    }

    /**
     * Passes the show events on to the listener given to the latest show.
     */
    private inner class AutoShowListener : ShowListener {
        override fun onShowed() {
            showListener?.onShowed()
        }

        override fun onImpression(impressionData: ImpressionData) {
            impressionData.ecpm?.let { notifiedEcpmService.save(placementId, it) }
            showListener?.onImpression(impressionData)
        }

        override fun onClicked() {
            showListener?.onClicked()
        }

        override fun onDismissed() {
            showListener?.onDismissed()
            load()
        }

        override fun onFailedToShow(showError: ShowError) {
            showListener?.onFailedToShow(showError)
            load()
        }
    }
}
