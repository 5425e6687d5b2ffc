package com.drabenex.xmediator.core.infrastructure.providers

import android.content.Context
import android.content.pm.PackageManager

/**
 * Each adapter declares its version as a meta-data entry of the app's manifest, named
 * "com.drabenex.xmediator.adapter.<partner name>". Nothing is read until init(); before it, and
 * when the manifest can't be read, there are no versions.
 */
internal class AdapterVersionsProvider(private val context: Context) {

    @Volatile
    private var adapterVersions: Map<String, String> = emptyMap()

    fun init() {
        adapterVersions = try {
            val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
            metaData?.keySet().orEmpty()
                .filter { it.startsWith(ADAPTER_KEY_PREFIX) }
                .mapNotNull { key -> metaData?.get(key)?.let { key.removePrefix(ADAPTER_KEY_PREFIX) to it.toString() } }
                .toMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Partner name to adapter version, e.g. "GoogleAdManager" to "1.20.1".
     */
    fun getAdapterVersions(): Map<String, String> = adapterVersions

    private companion object {
        const val ADAPTER_KEY_PREFIX = "com.drabenex.xmediator.adapter."
    }
}
