package com.drabenex.xmediator.core.infrastructure.errortracking.common.repository

/**
 * The code an error may be attributed to: the SDK's own packages and those of the mediated
 * networks' SDKs.
 */
internal class DefaultRulesRepository {

    fun getRules(): List<AttributionRule> = RULES

    private companion object {
        const val SDK = "XMediator"

        val RULES = listOf(
            AttributionRule("com.drabenex.", SDK),
            AttributionRule("com.weldedor.", SDK),
            AttributionRule("com.google.android.gms.ads.", "GoogleAdManager"),
            AttributionRule("com.facebook.ads.", "Facebook"),
            AttributionRule("com.ironsource.", "IronSource"),
            AttributionRule("com.unity3d.ads.", "Unity"),
            AttributionRule("com.unity3d.services.", "Unity"),
        )
    }
}
