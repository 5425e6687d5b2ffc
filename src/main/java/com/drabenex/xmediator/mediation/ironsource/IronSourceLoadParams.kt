package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

private const val KEY_INSTANCE_ID = "instance_id"
private const val KEY_ADM = "adm"

/**
 * The demand-only instance id (required) and, for a server bid, the ad markup it won with.
 */
internal data class IronSourceLoadParams(
    val instanceId: String,
    val adm: String?,
) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, IronSourceLoadParams> {
            // Read as Any?: the map's values are not checked to be texts.
            val values: Map<String, Any?> = params
            val instanceId = values[KEY_INSTANCE_ID]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)
            return success(IronSourceLoadParams(instanceId = instanceId, adm = values[KEY_ADM]?.toString()))
        }
    }
}
