package com.drabenex.xmediator.core.utils

import java.util.UUID

/**
 * The first block of the UUID, e.g. "3f2b9c1e" for 3f2b9c1e-8a4d-..., used to tag an ad in logs
 * and requests.
 */
internal fun UUID.short(): String = toString().substringBefore('-')
