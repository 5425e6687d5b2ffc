/*
 * Parses the Google network's init settings from a raw param map.
 */
package com.drabenex.xmediator.mediation.google_ads

data class GoogleInitParams(
    val initializeAdapters: Boolean
) {
    companion object {
        /**
         * A missing key becomes "null" and gives false, while true or "TRUE" both give true.
         */
        fun createFrom(params: Map<String, Any?>): GoogleInitParams =
            GoogleInitParams(
                initializeAdapters = params["initialize_adapters"].toString().toBoolean()
            )
    }
}
