/*
 * Declares the callbacks that record an ad's load and show times and report its impression, click
 * and reward events.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError

interface AdNotifier {
    fun onLoad()
    fun onShow()

    fun notifyImpression()
    fun notifyImpressionError(showError: ShowError)
    fun notifyClick()
    fun notifyEarnedReward()
}
