/*
 * Turns a loosely typed params map into GoogleLoadParams, returned as an Either. It fails with
 * InvalidConfiguration only when the ad unit id is absent or not a String. Other optional values
 * are turned into text with toString. Flags go through a strict Boolean parse, so a malformed flag
 * counts as unset. The three consent flags stay nullable inside ConsentConfiguration. The
 * focusability and test flags default to false.
 */
package com.drabenex.xmediator.mediation.google_ads

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

private const val KEY_ADUNIT_ID = "adunit_id"
private const val KEY_CUSTOM_TARGETING = "custom_targeting"
private const val KEY_MEDIATION_NAME = "mediation_name"
private const val KEY_BLOCK_DESCENDANTS_FOCUSABILITY = "block_descendants_focusability"
private const val KEY_TEST = "test"
private const val KEY_UUID = "uuid"
private const val KEY_PARTNER_NAME = "partner_name"
private const val KEY_IID = "iid"
/**
 * The consent keys carry a long prefix of their own, unlike the plain instance keys above.
 */
private const val KEY_HAS_USER_CONSENT = "com_drabenex_xmediator_has_user_consent"
private const val KEY_DO_NOT_SELL = "com_drabenex_xmediator_do_not_sell"
private const val KEY_RESET_CONSENT = "com_drabenex_xmediator_reset_consent"
/**
 * Used when mediation_name is absent; any present value, even an empty one, is kept as text.
 */
private const val DEFAULT_MEDIATION_NAME = "xmediator"

/**
 * The params of one Google Ad Manager instance. Only the ad unit id is required; flags are read from
 * a Boolean or its text.
 */
data class GoogleLoadParams(
    val adunitId: String,
    val customTargeting: Map<String, String>?,
    val mediationName: String,
    val consentConfiguration: ConsentConfiguration,
    val blockDescendantsFocusability: Boolean,
    private val test: Boolean,
    val uuid: String?,
    val partnerName: String?,
    val iid: String?,
) {
    /**
     * test is private, so callers read it only through isTest.
     */
    fun isTest(): Boolean = test

    companion object {
        fun createFrom(params: Map<String, Any>): Either<AdapterLoadError, GoogleLoadParams> {
            // Uses a cast, not toString, so a non-String id such as a number fails here, while the
            // other fields would accept it.
            val adunitId = params[KEY_ADUNIT_ID] as? String ?: return error(AdapterLoadError.InvalidConfiguration)
            // A custom_targeting value that is not a Map is dropped as null. Inside it, keys and
            // values become text, so a null entry value becomes the text "null".
            return success(
                GoogleLoadParams(
                    adunitId = adunitId,
                    customTargeting = (params[KEY_CUSTOM_TARGETING] as? Map<*, *>)
                        ?.entries?.associate { (key, value) -> key.toString() to value.toString() },
                    mediationName = params[KEY_MEDIATION_NAME]?.toString() ?: DEFAULT_MEDIATION_NAME,
                    consentConfiguration = ConsentConfiguration(
                        hasUserConsent = params.flag(KEY_HAS_USER_CONSENT),
                        doNotSell = params.flag(KEY_DO_NOT_SELL),
                        reset = params.flag(KEY_RESET_CONSENT)
                    ),
                    blockDescendantsFocusability = params.flag(KEY_BLOCK_DESCENDANTS_FOCUSABILITY) ?: false,
                    test = params.flag(KEY_TEST) ?: false,
                    uuid = params[KEY_UUID]?.toString(),
                    partnerName = params[KEY_PARTNER_NAME]?.toString(),
                    iid = params[KEY_IID]?.toString(),
                )
            )
        }

        /**
         * Only the exact texts "true" and "false" parse. A Boolean true becomes "true" and is read
         * as true, while "TRUE", "1" or "yes" give null.
         */
        private fun Map<String, Any>.flag(key: String): Boolean? = this[key]?.toString()?.toBooleanStrictOrNull()
    }
}
