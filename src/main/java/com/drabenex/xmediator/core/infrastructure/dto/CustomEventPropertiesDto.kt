package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.entities.CustomProperties

/**
 * The app's custom properties as sent in "custom_event_properties".
 */
internal object CustomEventPropertiesDto {
    fun from(customProperties: CustomProperties): Map<String, Any> = customProperties.values
}
