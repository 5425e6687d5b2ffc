package com.drabenex.xmediator.core.api.entities

class ConsentInformation(
    /**
     * Indicates if the user has consented to allow data processing for advertising purposes, or not.
     * If the value is null, the information wasn't declared.
     */
    val hasUserConsent: Boolean? = null,
    /**
     * Indicates if the user has asked not to sell his/her data for advertising purposes, or not.
     * If the value is null, the information wasn't declared.
     */
    val doNotSell: Boolean? = null
) {

    /**
     * Value equality over both flags, so two instances with every field null compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ConsentInformation

        if (hasUserConsent != other.hasUserConsent) return false
        if (doNotSell != other.doNotSell) return false

        return true
    }

    /**
     * A null flag contributes 0. For example, both null gives 0, and true with null gives 31 *
     * true.hashCode().
     */
    override fun hashCode(): Int {
        var result = hasUserConsent?.hashCode() ?: 0
        result = 31 * result + (doNotSell?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "[hasUserConsent=$hasUserConsent, doNotSell=$doNotSell]"
    }
}
