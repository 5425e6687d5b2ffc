package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

private const val KEY_PLACEMENT_ID = "placement_id"
private const val KEY_BID_PAYLOAD = "bid_payload"
private const val KEY_TEST = "test"

/**
 * The params of one Facebook instance: its placement id (required), the bid payload a server bid
 * won with, and the test flag.
 */
data class FacebookLoadParams(
    val placementId: String,
    val bidPayload: String?,
    val isTest: Boolean,
) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, FacebookLoadParams> {
            // Read as Any?: the map's values are not checked to be texts.
            val values: Map<String, Any?> = params
            val placementId = values[KEY_PLACEMENT_ID]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)
            return success(
                FacebookLoadParams(
                    placementId = placementId,
                    bidPayload = values[KEY_BID_PAYLOAD]?.toString(),
                    isTest = values[KEY_TEST]?.toString()?.toBooleanStrictOrNull() ?: false
                )
            )
        }
    }
}
