/*
 * Holds two nullable consent flags and maps them one to one onto the core ConsentInformation, so a
 * null flag stays null, which means undeclared.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ConsentInformation

class ConsentInformationDto (
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
) {
    internal fun toConsentInformation() : ConsentInformation {
        return ConsentInformation(
            hasUserConsent = hasUserConsent,
            doNotSell = doNotSell,
        )
    }
}
