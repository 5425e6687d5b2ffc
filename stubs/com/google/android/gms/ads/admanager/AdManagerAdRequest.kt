// Stand-in for the Google Mobile Ads SDK's AdManagerAdRequest and its builder.
package com.google.android.gms.ads.admanager

import android.os.Bundle
import com.google.android.gms.ads.AdRequest

class AdManagerAdRequest private constructor(
    customTargeting: Map<String, String>,
    requestAgent: String?,
    networkExtras: Map<Class<*>, Bundle>,
) : AdRequest(customTargeting, requestAgent, networkExtras) {

    class Builder {
        private val customTargeting = mutableMapOf<String, String>()
        private var requestAgent: String? = null
        private val networkExtras = mutableMapOf<Class<*>, Bundle>()

        fun addCustomTargeting(key: String, value: String): Builder = apply { customTargeting[key] = value }

        fun setRequestAgent(requestAgent: String): Builder = apply { this.requestAgent = requestAgent }

        /**
         * Any class is accepted here; the real builder takes only mediation adapter classes.
         */
        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder =
            apply { networkExtras[adapterClass] = extras }

        fun build(): AdManagerAdRequest = AdManagerAdRequest(customTargeting.toMap(), requestAgent, networkExtras.toMap())
    }
}
