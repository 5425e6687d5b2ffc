package com.drabenex.xmediator.core.domain.initialization

/**
 * Holds the remote config of the last init answer.
 */
internal interface RemoteConfigRepository {
    fun save(remoteConfig: Map<String, Any>)

    fun hasKey(key: String): Boolean
}
