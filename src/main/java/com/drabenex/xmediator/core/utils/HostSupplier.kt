package com.drabenex.xmediator.core.utils

/**
 * Base URL of the back end, e.g. "http://127.0.0.1:8080/". It is a setting: it must be set before
 * the SDK is initialized, since retrofit reads it once when it is first built. It ends in '/'.
 */
object HostSupplier {
    @JvmStatic
    var host: String = ""
}
