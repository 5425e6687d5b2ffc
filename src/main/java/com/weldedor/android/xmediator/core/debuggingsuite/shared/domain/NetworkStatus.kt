/*
 * Describes one ad network's integration state by id: a working adapter with its SDK and adapter
 * versions, or a missing adapter with an error message.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

internal sealed class NetworkStatus(val id: String) {
    class Successful(
        id: String,
        val partnerName: String,
        val sdkVersion: String,
        val adapterVersion: String,
    ) : NetworkStatus(id)

    class MissingAdapter(
        id: String,
        val partnerName: String,
        val error: String = "Adapter Missing"
    ) : NetworkStatus(id)
}
