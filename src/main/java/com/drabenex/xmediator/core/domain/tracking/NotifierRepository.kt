package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either

internal interface NotifierRepository {
    /**
     * Posts one tracking event. A failed post is returned as an error, never thrown.
     */
    suspend fun notify(event: Event, notificationPayload: NotificationPayload): Either<HttpError, Unit>
}
