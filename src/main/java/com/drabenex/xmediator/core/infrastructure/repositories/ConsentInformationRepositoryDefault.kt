/*
 * Stores the two consent flags and the economic area as keys of one private SharedPreferences
 * file. Each flag is kept as present or absent: save removes the key for a null flag, and get
 * reads a missing key back as null. This lets "not declared" survive a restart apart from false.
 * Writes go through apply, so they are queued to disk while a read right after already sees the
 * new values.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import android.content.Context
import android.content.SharedPreferences
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.consent.EconomicArea
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger

/**
 * Keeps the consent and the economic area in the SDK's preferences, so they hold across launches
 * until the app or the next init answer changes them. A null flag is kept as not declared.
 */
internal class ConsentInformationRepositoryDefault(
    private val context: Context,
    private val logger: AppLifecycleLogger,
) : ConsentInformationRepository {

    /**
     * Lazy, so the preferences file is opened on first read or write, not when the repository is
     * built.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Both flags go through one editor and one apply, so they change together.
     */
    override fun save(consentInformation: ConsentInformation) {
        logger.info { "Consent: $consentInformation" }
        preferences.edit()
            .putNullableBoolean(KEY_HAS_USER_CONSENT, consentInformation.hasUserConsent)
            .putNullableBoolean(KEY_DO_NOT_SELL, consentInformation.doNotSell)
            .apply()
    }

    /**
     * With the consent toggle off, the saved consent is ignored and nothing is declared.
     */
    override fun get(): ConsentInformation {
        // Checked on every get, so turning the toggle off hides the saved values without deleting
        // them, and they show again once it is back on.
        if (!XMediatorToggles.isConsentInformationEnabled()) {
            return ConsentInformation()
        }
        return ConsentInformation(
            hasUserConsent = preferences.getNullableBoolean(KEY_HAS_USER_CONSENT),
            doNotSell = preferences.getNullableBoolean(KEY_DO_NOT_SELL)
        )
    }

    /**
     * Null until updateEconomicArea has been called once; the stored string is wrapped back as is.
     */
    override fun getEconomicArea(): EconomicArea? =
        preferences.getString(KEY_ECONOMIC_AREA, null)?.let { EconomicArea(it) }

    /**
     * Overwrites any earlier area; unlike the consent flags, there is no way here to clear it.
     */
    override fun updateEconomicArea(economicArea: EconomicArea) {
        logger.debug { "Economic area: ${economicArea.value}" }
        preferences.edit().putString(KEY_ECONOMIC_AREA, economicArea.value).apply()
    }

    /**
     * For hasUserConsent = null the key is removed, so a later get returns null rather than false.
     */
    private fun SharedPreferences.Editor.putNullableBoolean(key: String, value: Boolean?) =
        if (value == null) remove(key) else putBoolean(key, value)

    /**
     * The false default is never reached because the key is checked first: a stored false reads
     * back as false, and a missing key reads back as null.
     */
    private fun SharedPreferences.getNullableBoolean(key: String): Boolean? =
        if (contains(key)) getBoolean(key, false) else null

    private companion object {
        const val PREFERENCES_NAME = "com_drabenex_xmediator_consent"
        const val KEY_HAS_USER_CONSENT = "has_user_consent"
        const val KEY_DO_NOT_SELL = "do_not_sell"
        const val KEY_ECONOMIC_AREA = "economic_area"
    }
}
