// Stand-in for the Facebook Audience Network SDK's AudienceNetworkAds: its initialization, which
// completes on the main looper.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object AudienceNetworkAds {
    @Volatile
    private var initialized = false

    @JvmStatic
    fun isInitialized(context: Context): Boolean = initialized

    @JvmStatic
    fun initialize(context: Context, mediationService: String, placementIds: List<String>, listener: InitListener) {
        // This stub always reports success, unlike the real SDK, whose result can report a
        // failure.
        Handler(Looper.getMainLooper()).post {
            initialized = true
            listener.onInitialized(InitResult(isSuccess = true, message = "initialized for $mediationService"))
        }
    }

    fun interface InitListener {
        fun onInitialized(result: InitResult)
    }

    class InitResult(val isSuccess: Boolean, val message: String)
}
