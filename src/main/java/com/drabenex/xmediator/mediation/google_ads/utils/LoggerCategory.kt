/*
 * Gives every Google adapter log one shared "NW-GOOGLE" category, read through Category.google.
 */
package com.drabenex.xmediator.mediation.google_ads.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-GOOGLE")

internal val Category.Companion.google: Category
    get() = logCategory
