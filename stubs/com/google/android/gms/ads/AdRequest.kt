// Stand-in for the Google Mobile Ads SDK's AdRequest: what an ad request carries.
package com.google.android.gms.ads

import android.os.Bundle

open class AdRequest protected constructor(
    val customTargeting: Map<String, String>,
    val requestAgent: String?,
    val networkExtras: Map<Class<*>, Bundle>,
)
