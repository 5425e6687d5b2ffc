package com.drabenex.xmediator.core.infrastructure.providers

import android.content.Context
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The advertising id is read through Google Play services' AdvertisingIdClient, looked up by
 * reflection so that the SDK runs without it; the read blocks, so it runs on the IO dispatcher.
 * The xIFA is a random UUID made on first use and kept in the SDK's preferences.
 */
internal class XIfaProviderDefault(private val context: Context) : XIfaProvider {

    private val preferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    override suspend fun getIfa(): String? =
        readAdvertisingIdInfo()?.let { (id, limitAdTracking) -> if (limitAdTracking) null else id }

    override suspend fun isLimitAdTrackingEnabled(): Boolean = readAdvertisingIdInfo()?.second ?: false

    override suspend fun getXIfa(): String = withContext(Dispatchers.IO) {
        synchronized(this@XIfaProviderDefault) {
            preferences.getString(KEY_XIFA, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_XIFA, it).apply() }
        }
    }

    private suspend fun readAdvertisingIdInfo(): Pair<String?, Boolean>? = withContext(Dispatchers.IO) {
        try {
            val info = Class.forName(ADVERTISING_ID_CLIENT)
                .getMethod("getAdvertisingIdInfo", Context::class.java)
                .invoke(null, context.applicationContext) ?: return@withContext null
            val id = info.javaClass.getMethod("getId").invoke(info) as? String
            val limitAdTracking = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as? Boolean
            id to (limitAdTracking ?: false)
        } catch (e: Throwable) {
            null
        }
    }

    private companion object {
        const val ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient"
        const val PREFERENCES_NAME = "com_drabenex_xmediator_xifa"
        const val KEY_XIFA = "xifa"
    }
}
