// Stand-in for the Facebook Audience Network SDK's BuildConfig: the SDK's version name.
package com.facebook.ads

object BuildConfig {
    const val VERSION_NAME = "6.18.0"
}
