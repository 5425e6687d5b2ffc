// Stand-in for the Unity Ads SDK's MetaData: keyed values (e.g. consent) committed to the SDK.
package com.unity3d.ads.metadata

import android.content.Context
import android.util.Log

class MetaData(private val context: Context) {
    private val values = mutableMapOf<String, Any?>()

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun commit() {
        Log.i("UnityAds", "metadata committed: $values")
    }
}
