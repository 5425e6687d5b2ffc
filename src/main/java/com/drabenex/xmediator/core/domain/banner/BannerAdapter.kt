package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

/**
 * A network's banner. view is the one to embed once the load listener reports a load; when
 * networkImpressionAware is true the adapter reports impressions through
 * showListener.onNetworkImpression, otherwise the impression is counted when the view is shown.
 */
interface BannerAdapter : Loadable {
    var view: View?
    var showListener: AdapterShowListener?
    var networkImpressionAware: Boolean
}
