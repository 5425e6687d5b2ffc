// Stand-in for the Unity Ads SDK's UnityAds: initialization, its version, and fullscreen loads and
// shows by placement id. Everything answers on the main looper; an empty placement id fails.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps loaded placements in memory. Initialize accepts any non-empty game id and ignores
 * testMode. A show ignores its activity and at once reports COMPLETED, never a click or a skip.
 */
object UnityAds {
    private val loadedPlacements = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    var isInitialized: Boolean = false
        private set

    @JvmStatic
    fun getVersion(): String = "4.12.5"

    @JvmStatic
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: InitializationListener) {
        Handler(Looper.getMainLooper()).post {
            if (gameId.isEmpty()) {
                listener.onInitializationFailed("Invalid game id")
            } else {
                isInitialized = true
                listener.onInitializationComplete()
            }
        }
    }

    @JvmStatic
    fun load(placementId: String, listener: LoadListener) {
        Handler(Looper.getMainLooper()).post {
            when {
                !isInitialized -> listener.onAdFailedToLoad(placementId, "Not initialized")
                placementId.isEmpty() -> listener.onAdFailedToLoad(placementId, "No fill: empty placement id")
                else -> {
                    loadedPlacements.add(placementId)
                    listener.onAdLoaded(placementId)
                }
            }
        }
    }

    /**
     * Show start, then completion; a placement shows once per load.
     */
    @JvmStatic
    fun show(activity: Activity, placementId: String, listener: ShowListener) {
        val loaded = loadedPlacements.remove(placementId)
        Handler(Looper.getMainLooper()).post {
            if (!loaded) {
                listener.onShowFailure(placementId, "Placement not loaded")
            } else {
                listener.onShowStart(placementId)
                listener.onShowComplete(placementId, ShowCompletionState.COMPLETED)
            }
        }
    }

    enum class ShowCompletionState { COMPLETED, SKIPPED }

    interface InitializationListener {
        fun onInitializationComplete()
        fun onInitializationFailed(message: String)
    }

    interface LoadListener {
        fun onAdLoaded(placementId: String)
        fun onAdFailedToLoad(placementId: String, message: String)
    }

    interface ShowListener {
        fun onShowStart(placementId: String)
        fun onShowClick(placementId: String)
        fun onShowComplete(placementId: String, state: ShowCompletionState)
        fun onShowFailure(placementId: String, message: String)
    }
}
