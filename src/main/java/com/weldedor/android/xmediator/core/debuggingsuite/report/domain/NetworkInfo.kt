/*
 * The integrations section has three states: SDK not initialized, failure, or lists of working and
 * missing adapters.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.domain

import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus

/**
 * What the integrations section of the report shows.
 */
internal sealed class NetworkInfo {
    object SdkNotInitialized : NetworkInfo()

    object Failed : NetworkInfo()

    class Success(
        val successAdapters: List<NetworkStatus.Successful>,
        val missingAdapters: List<NetworkStatus.MissingAdapter>
    ) : NetworkInfo() {
        /**
         * True only when both lists are empty, such as a success that found no adapters at all.
         */
        fun hasNoAdapters() = successAdapters.isEmpty() && missingAdapters.isEmpty()
    }
}
