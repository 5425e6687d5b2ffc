package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.initialization.RemoteConfigRepository
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles

/**
 * Holds the remote config of the last init answer in memory, and hands each one to
 * XMediatorToggles, whose flags it turns.
 */
internal class RemoteConfigRepositoryDefault(
    private val coroutineDispatchers: CoroutineDispatchers,
) : RemoteConfigRepository {

    @Volatile
    private var remoteConfig: Map<String, Any> = emptyMap()

    override fun save(remoteConfig: Map<String, Any>) {
        this.remoteConfig = remoteConfig
        XMediatorToggles.setRemoteConfig(remoteConfig)
    }

    override fun hasKey(key: String): Boolean = remoteConfig.containsKey(key)
}
