package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

private const val KEY_MEDIATION_NAME = "mediation_name"
private const val KEY_PLACEMENT_IDS = "placement_ids"
private const val DEFAULT_MEDIATION_NAME = "xmediator"

/**
 * placementIds come as one comma-separated text; both keys are optional, but the params must be
 * there.
 */
data class FacebookInitParams(
    val mediationService: String,
    val placementIds: List<String>,
) {
    companion object {
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, FacebookInitParams> {
            // Read as Any?: the map's values are not checked to be texts.
            val values: Map<String, Any?> = params ?: return error(AdapterLoadError.InvalidConfiguration)
            return success(
                FacebookInitParams(
                    mediationService = values[KEY_MEDIATION_NAME]?.toString() ?: DEFAULT_MEDIATION_NAME,
                    placementIds = values[KEY_PLACEMENT_IDS]?.toString()
                        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                        .orEmpty()
                )
            )
        }
    }
}
