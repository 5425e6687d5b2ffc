package com.drabenex.xmediator.core.infrastructure.repositories

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the local params of client bids, which can't leave the device, in memory. What is sent
 * instead is the key they are kept under.
 */
internal object LocalParamsPrebidRepository {

    private const val KEY_LOCAL_PARAMS_ID = "local_params_id"

    private val localParamsById = ConcurrentHashMap<String, Map<String, Any>>()

    /**
     * Returns the params to send in their place: the key, or nothing when there are no local
     * params.
     */
    fun store(localParams: Map<String, Any>): Map<String, Any> {
        if (localParams.isEmpty()) return emptyMap()
        val id = UUID.randomUUID().toString()
        localParamsById[id] = localParams
        return mapOf(KEY_LOCAL_PARAMS_ID to id)
    }
}
