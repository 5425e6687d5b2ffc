/*
 * Extension functions that copy custom targeting pairs and consent flags into an
 * AdManagerAdRequest.Builder. Each returns the same builder, so calls can be chained before build.
 */
package com.drabenex.xmediator.mediation.google_ads

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import java.lang.ref.WeakReference

private const val EXTRA_NON_PERSONALIZED_ADS = "npa"
private const val EXTRA_RESTRICTED_DATA_PROCESSING = "rdp"
private const val PREFERENCE_RESTRICTED_DATA_PROCESSING = "gad_rdp"

/**
 * Each pair becomes one call to the builder's own addCustomTargeting(String, String), not a
 * recursive call, because a member function wins over an extension with the same signature. A null
 * map adds nothing.
 */
internal fun AdManagerAdRequest.Builder.addCustomTargeting(customTargeting: Map<String, String>?): AdManagerAdRequest.Builder =
    apply { customTargeting?.forEach { (key, value) -> addCustomTargeting(key, value) } }

/**
 * No consent gives non-personalized ads and do-not-sell gives restricted data processing, both in
 * the request's extras; do-not-sell is also kept in the activity's default preferences, which a
 * reset clears. An unset flag adds nothing.
 */
@Suppress("DEPRECATION")
internal fun AdManagerAdRequest.Builder.addConsent(
    activityWeakReference: WeakReference<Activity>,
    consentConfiguration: ConsentConfiguration
): AdManagerAdRequest.Builder = apply {
    // A reset returns before any extras are built. The request then carries neither npa nor rdp,
    // whatever the other flags say. If the activity is gone, the stored preference is left as it
    // is.
    if (consentConfiguration.reset == true) {
        activityWeakReference.get()?.let { activity ->
            PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(PREFERENCE_RESTRICTED_DATA_PROCESSING).apply()
        }
        return@apply
    }
    val extras = Bundle()
    // Only an explicit false adds npa. Both null (unset) and true add nothing.
    if (consentConfiguration.hasUserConsent == false) extras.putString(EXTRA_NON_PERSONALIZED_ADS, "1")
    // false still writes 0 to the preference, overwriting an earlier 1, but adds no rdp extra to
    // this request.
    consentConfiguration.doNotSell?.let { doNotSell ->
        if (doNotSell) extras.putInt(EXTRA_RESTRICTED_DATA_PROCESSING, 1)
        activityWeakReference.get()?.let { activity ->
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(PREFERENCE_RESTRICTED_DATA_PROCESSING, if (doNotSell) 1 else 0).apply()
        }
    }
    // With consent true and doNotSell false, the bundle stays empty, so no AdMobAdapter extras are
    // attached at all.
    if (!extras.isEmpty) addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
}
