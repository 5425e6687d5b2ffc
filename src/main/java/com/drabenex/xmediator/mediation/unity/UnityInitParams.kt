package com.drabenex.xmediator.mediation.unity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

private const val KEY_GAME_ID = "game_id"
private const val KEY_TEST = "test"

/**
 * The game id is required; test mode is off unless the flag says "true".
 */
internal data class UnityInitParams(
    val gameId: String,
    val testMode: Boolean,
) {
    companion object {
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, UnityInitParams> {
            // Read as Any?: the map's values are not checked to be texts.
            val values: Map<String, Any?> = params ?: return error(AdapterLoadError.InvalidConfiguration)
            val gameId = values[KEY_GAME_ID]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)
            return success(
                UnityInitParams(
                    gameId = gameId,
                    testMode = values[KEY_TEST]?.toString()?.toBooleanStrictOrNull() ?: false
                )
            )
        }
    }
}
