package com.drabenex.xmediator.core.domain.core

/**
 * The app and SDK as sent in every request. adapterVersions maps each network adapter found to
 * its version.
 */
data class AppDetails(
    val appKey: String,
    val platform: String,
    val sdkVersion: String,
    val identifier: String,
    val version: String,
    val clientVersion: String?,
    val adapterVersions: Map<String, String>,
)
