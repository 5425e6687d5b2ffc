// Stand-in for the Google Mobile Ads SDK entry point (MobileAds): initialization, the process-wide
// request configuration, the ad inspector and the SDK's version (VersionInfo). Callbacks arrive on
// the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object MobileAds {
    private var requestConfiguration: RequestConfiguration = RequestConfiguration.Builder().build()
    private var mediationAdapterInitialization = true

    @JvmStatic
    fun disableMediationAdapterInitialization(context: Context) {
        mediationAdapterInitialization = false
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post {
            Log.i("MobileAds", "initialized (mediation adapters: $mediationAdapterInitialization)")
            listener.onInitializationComplete()
        }
    }

    @JvmStatic
    fun getRequestConfiguration(): RequestConfiguration = requestConfiguration

    @JvmStatic
    fun getVersion(): VersionInfo = VersionInfo(23, 6, 0)

    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        this.requestConfiguration = requestConfiguration
    }

    /**
     * The stand-in has no inspector screen: it is closed at once.
     */
    @JvmStatic
    fun openAdInspector(context: Context, listener: OnAdInspectorClosedListener) {
        Handler(Looper.getMainLooper()).post { listener.onAdInspectorClosed() }
    }
}

class VersionInfo(private val major: Int, private val minor: Int, private val micro: Int) {
    override fun toString() = "$major.$minor.$micro"
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

fun interface OnAdInspectorClosedListener {
    fun onAdInspectorClosed()
}
