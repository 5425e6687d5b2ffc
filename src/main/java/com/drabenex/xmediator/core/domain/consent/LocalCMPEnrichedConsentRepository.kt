/*
 * Combines the stored consent flags and economic area with the IAB TCF and US Privacy strings from
 * app preferences. The result is one CMPEnrichedConsent.
 */
package com.drabenex.xmediator.core.domain.consent

import android.content.Context
import android.content.SharedPreferences
import com.drabenex.xmediator.core.utils.XMediatorToggles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocalCMPEnrichedConsentRepository(
    private val context: Context,
    private val consentInformationRepository: ConsentInformationRepository
) : CMPEnrichedConsentRepository {

    override suspend fun get(): CMPEnrichedConsent {
        // The strings are fetched first, on the IO dispatcher. The repository values are read
        // afterwards, on the caller's context.
        val (consentString, usPrivacyString) = getCMPConsentStrings()
        return CMPEnrichedConsent(
            consentInformationRepository.get(),
            consentString,
            usPrivacyString,
            consentInformationRepository.getEconomicArea(),
        )
    }

    // Reads the IAB TCF and US Privacy strings written by the CMP to the default preferences
    private suspend fun getCMPConsentStrings(): Pair<String?, String?> {
        return withContext(Dispatchers.IO) {
            // When the toggle is off, both strings are null and preferences are never opened.
            if (!XMediatorToggles.isCMPConsentStringEnabled()) {
                return@withContext Pair(null, null)
            }
            val prefs = getSharedPreferences()
            // A missing key gives null, so each string can be absent on its own.
            Pair(
                prefs.getString("IABTCF_TCString", null),
                prefs.getString("IABUSPrivacy_String", null)
            )
        }
    }

    /**
     * Uses the application context and the "<package>_preferences" name, which is the file
     * Android's default shared preferences use.
     */
    private fun getSharedPreferences() : SharedPreferences {
        return context.applicationContext.getSharedPreferences(
            "${context.applicationContext.packageName}_preferences",
            Context.MODE_PRIVATE
        )
    }

}
