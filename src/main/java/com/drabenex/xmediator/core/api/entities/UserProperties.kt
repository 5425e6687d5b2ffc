package com.drabenex.xmediator.core.api.entities

/**
 * What the app knows of its user, sent with the init, waterfall and tracking requests.
 */
data class UserProperties @JvmOverloads constructor(
    val userId: String? = null,
    val customProperties: CustomProperties = CustomProperties()
)
