/*
 * Each read builds a new Category named INIT, the category used for initialization logs.
 */
package com.drabenex.xmediator.core.domain.initialization.utils

import com.drabenex.xmediator.core.utils.logging.Category

internal val Category.Companion.init: Category
    get() = Category("INIT")
