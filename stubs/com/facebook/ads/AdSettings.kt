// Stand-in for the Facebook Audience Network SDK's AdSettings (the process-wide test mode).
package com.facebook.ads

object AdSettings {
    @Volatile
    var isTestMode: Boolean = false
        private set

    @JvmStatic
    fun setTestMode(testMode: Boolean) {
        isTestMode = testMode
    }
}
