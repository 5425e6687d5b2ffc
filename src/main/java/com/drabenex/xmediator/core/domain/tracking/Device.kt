package com.drabenex.xmediator.core.domain.tracking

/**
 * The device as sent in every request. ifa is the advertising id, null when it can't be read or
 * the user limited ad tracking; xifa is this install's own id for the SDK.
 */
data class Device(
    val ifa: String?,
    val xifa: String,
    val limitAdTracking: Boolean,
    val os: String,
    val osVersion: String,
    val apiLevel: Int,
    val manufacturer: String,
    val model: String,
    val language: String,
)
