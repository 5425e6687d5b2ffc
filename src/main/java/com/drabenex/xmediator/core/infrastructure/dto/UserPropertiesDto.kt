package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.entities.UserProperties

/**
 * The user properties as sent in "user_properties"; an unset user id is left out.
 */
internal object UserPropertiesDto {
    fun from(userProperties: UserProperties): Map<String, Any> =
        listOfNotNull(
            userProperties.userId?.let { "user_id" to it },
            "custom_properties" to userProperties.customProperties.values,
        ).toMap()
}
