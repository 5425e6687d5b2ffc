package com.drabenex.xmediator.core.api.entities

/**
 * Key-value pairs an app sends with a load; they go into the waterfall request and the tracking
 * events of that load.
 */
data class CustomProperties(val values: Map<String, Any> = emptyMap())
