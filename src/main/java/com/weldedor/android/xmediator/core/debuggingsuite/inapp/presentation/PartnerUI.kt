package com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation

/**
 * Data class representing partner information for UI purposes
 *
 * This class is used to hold the name of the partner and handle whether or not the partner is selected by the user.
 * It provides a static method to create an empty instance of [PartnerUI] with default values.
 */
data class PartnerUI(
    val name: String,
    val isSelected: Boolean = false
) {
    companion object {
        /**
         * Shown at position 0 of the partner list; addNonePartner sets its selection by copying.
         */
        fun empty() = PartnerUI(name = "None")
    }
}
