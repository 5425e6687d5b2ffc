package com.drabenex.xmediator.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

class DeviceInformation(private val context: Context) {

    /**
     * The device id as ad networks expect it for test devices: the MD5 of the Android id in
     * upper-case hex.
     */
    val deviceId: String
        get() {
            @SuppressLint("HardwareIds")
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            return MessageDigest.getInstance("MD5")
                .digest(androidId.toByteArray())
                .joinToString("") { "%02X".format(it) }
        }
}
