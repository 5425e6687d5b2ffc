/*
 * Each value maps to one NetworkInfo case in GetNetworksInfo.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

internal enum class InitializationStatus {
    NotInitialized,
    Success,
    Failed
}
