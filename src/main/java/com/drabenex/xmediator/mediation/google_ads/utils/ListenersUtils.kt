/*
 * Forwards Google SDK events to the mediation listeners on Loadable, Showable, BannerAdapter and
 * RewardedAdapter, and turns Google responses and errors into log text. Each notify helper calls
 * the matching listener method. When that listener is null, it logs a warning through the given
 * GoogleLogger, so a missing listener is reported rather than silently ignored. BannerAdapter has
 * its own copies of the show callbacks next to the Showable ones.
 */
package com.drabenex.xmediator.mediation.google_ads.utils

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.GoogleLoadParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

internal fun Loadable.notifyOnLoadedOrLog(
    creativeId: String? = null,
    logger: GoogleLogger,
) {
    // creativeId defaults to null, so callers without a creative id can still report the load.
    loadListener?.onLoaded(creativeId) ?: logListenerNotPresent(logger, "onLoaded")
}

internal fun Loadable.notifyOnFailedToLoadOrLog(
    adapterLoadError: AdapterLoadError,
    logger: GoogleLogger,
) {
    loadListener?.onFailedToLoad(adapterLoadError) ?: logListenerNotPresent(
        logger,
        "onFailedToLoad"
    )
}

internal fun Showable.notifyOnFailedToShowOrLog(
    showError: AdapterShowError,
    logger: GoogleLogger,
) {
    showListener?.onFailedToShow(showError) ?: logListenerNotPresent(logger, "onFailedToShow")
}

internal fun Showable.notifyOnShowedOrLog(logger: GoogleLogger) {
    showListener?.onShowed() ?: logListenerNotPresent(logger, "onShowed")
}

internal fun BannerAdapter.notifyOnShowedOrLog(logger: GoogleLogger) {
    showListener?.onShowed() ?: logListenerNotPresent(logger, "onShowed")
}

internal fun Showable.notifyOnNetworkImpressionOrLog(logger: GoogleLogger) {
    showListener?.onNetworkImpression() ?: logListenerNotPresent(logger, "onNetworkImpression")
}

internal fun BannerAdapter.notifyOnNetworkImpressionOrLog(logger: GoogleLogger) {
    showListener?.onNetworkImpression() ?: logListenerNotPresent(logger, "onNetworkImpression")
}

internal fun Showable.notifyOnClickedOrLog(logger: GoogleLogger) {
    showListener?.onClicked() ?: logListenerNotPresent(logger, "onClicked")
}

internal fun BannerAdapter.notifyOnClickedOrLog(logger: GoogleLogger) {
    showListener?.onClicked() ?: logListenerNotPresent(logger, "onClicked")
}

internal fun Showable.notifyOnDismissedOrLog(logger: GoogleLogger) {
    showListener?.onDismissed() ?: logListenerNotPresent(logger, "onDismissed")
}

internal fun BannerAdapter.notifyOnDismissedOrLog(logger: GoogleLogger) {
    showListener?.onDismissed() ?: logListenerNotPresent(logger, "onDismissed")
}

internal fun RewardedAdapter.notifyOnEarnRewardOrLog(logger: GoogleLogger) {
    rewardListener?.onEarnReward() ?: logListenerNotPresent(logger, "onEarnReward")
}

private fun logListenerNotPresent(logger: GoogleLogger, callbackName: String) {
    logger.warning { "Could not notify $callbackName. Listener not present." }
}

/**
 * Splits toString on newlines, strips each line's leading indentation with trimIndent and joins
 * the pieces with no separator, so "{\n  a\n}" becomes "{a}" and fits on one log line.
 */
internal fun ResponseInfo.toSingleLineString() =
    this.toString().splitToSequence('\n').map { it.trimIndent() }.joinToString("")

/**
 * The string template writes a null responseInfo as "null".
 */
internal fun buildOnAdLoadedMessage(responseInfo: ResponseInfo?) =
    "onAdLoaded: responseInfo ${responseInfo?.toSingleLineString()}"

/**
 * Fields are joined in a fixed order. A null cause message or responseInfo is appended as "null",
 * and the targeting part is added only when customTargeting is not null. For example, code 2 with
 * message "m" and no cause gives "onAdFailedToLoad: 2 m - cause null - domain ..." followed by the
 * rest.
 */
internal fun buildAdFailedToLoadMessage(adError: LoadAdError, googleLoadParams: GoogleLoadParams) =
    buildString {
        append("onAdFailedToLoad: ")
        append(adError.code)
        append(" ")
        append(adError.message)
        append(" - cause ")
        append(adError.cause?.message)
        append(" - domain ")
        append(adError.domain)
        append(" - responseInfo ")
        append(adError.responseInfo?.toSingleLineString())
        googleLoadParams.customTargeting?.let {
            append(" - targeting $it")
        }
    }

/**
 * Same layout as the load-failure message, but without responseInfo or targeting.
 */
internal fun buildOnAdFailedToShowFullScreenContentMessage(adError: AdError) = buildString {
    append("onAdFailedToShowFullScreenContent: ")
    append(adError.code)
    append(" ")
    append(adError.message)
    append(" - cause ")
    append(adError.cause?.message)
    append(" - domain ")
    append(adError.domain)
}
