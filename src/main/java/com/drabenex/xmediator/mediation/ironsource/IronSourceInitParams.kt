/*
 * Builds IronSourceInitParams from a text map. It fails with InvalidConfiguration when the map is
 * null or lacks app_key, and the mediation name falls back to a default. As a data class, its
 * equality compares the context, key and name together; the ironsource SingleInit uses that
 * equality to decide whether a network initialization already matches.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

private const val KEY_APP_KEY = "app_key"
private const val KEY_MEDIATION_NAME = "mediation_name"
private const val DEFAULT_MEDIATION_NAME = "xmediator"

/**
 * The app key is required; the context is kept for the bidding token.
 */
internal data class IronSourceInitParams(
    val applicationContext: Context,
    val appKey: String,
    val mediationName: String,
) {
    companion object {
        fun createFrom(applicationContext: Context, params: Map<String, String>?): Either<AdapterLoadError, IronSourceInitParams> {
            // Read as Any?: the map's values are not checked to be texts.
            val values: Map<String, Any?> = params ?: return error(AdapterLoadError.InvalidConfiguration)
            // Only an absent key fails. An empty app_key text is accepted as it is.
            val appKey = values[KEY_APP_KEY]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)
            // No other keys are read; extra entries in the map are ignored.
            return success(
                IronSourceInitParams(
                    applicationContext = applicationContext,
                    appKey = appKey,
                    mediationName = values[KEY_MEDIATION_NAME]?.toString() ?: DEFAULT_MEDIATION_NAME
                )
            )
        }
    }
}
