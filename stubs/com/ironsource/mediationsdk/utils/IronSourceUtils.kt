// Stand-in for the IronSource SDK's IronSourceUtils: the SDK's version.
package com.ironsource.mediationsdk.utils

object IronSourceUtils {
    @JvmStatic
    fun getSDKVersion(): String = "8.5.0"
}
