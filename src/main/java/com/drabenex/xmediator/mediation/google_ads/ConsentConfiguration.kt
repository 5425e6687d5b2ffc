/*
 * Plain holder for three nullable consent-related flags, with no logic.
 */
package com.drabenex.xmediator.mediation.google_ads

class ConsentConfiguration(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val reset: Boolean?
)
