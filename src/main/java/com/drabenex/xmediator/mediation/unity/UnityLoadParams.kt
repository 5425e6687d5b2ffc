/*
 * Reads the placement id into UnityLoadParams, failing with InvalidConfiguration when placement_id
 * is absent. The banner and fullscreen adapters load by this id.
 */
package com.drabenex.xmediator.mediation.unity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

private const val KEY_PLACEMENT_ID = "placement_id"

internal data class UnityLoadParams(
    val placementId: String,
) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, UnityLoadParams> {
            // Read as Any?: the map's values are not checked to be texts.
            val values: Map<String, Any?> = params
            // Any non-null value is accepted through toString, so an empty text is taken as an id.
            val placementId = values[KEY_PLACEMENT_ID]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)
            return success(UnityLoadParams(placementId = placementId))
        }
    }
}
