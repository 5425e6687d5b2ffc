/*
 * Sends a tracking event through NotifierApi under its eventName, with the payload mapped to its
 * DTO, and folds the answer into an Either of HttpError or Unit.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.tracking.Event
import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.drabenex.xmediator.core.domain.tracking.NotifierRepository
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.dto.NotificationPayloadDto
import com.drabenex.xmediator.core.infrastructure.dto.eventName

internal class NotifierRepositoryDefault(private val notifierApi: NotifierApi) : NotifierRepository {

    /**
     * Any 2xx status is success, and any other status is a ServerError with the code and the
     * status message.
     */
    override suspend fun notify(event: Event, notificationPayload: NotificationPayload): Either<HttpError, Unit> =
        try {
            val response = notifierApi.notify(event.eventName(), NotificationPayloadDto.from(notificationPayload))
            if (response.isSuccessful) Unit.success()
            else HttpError.ServerError(response.code(), response.message()).error()
        } catch (e: Exception) {
            // Each exception thrown by the call becomes NetworkError; when it has no message, the
            // exception's simple class name is used.
            HttpError.NetworkError(e.message ?: e.javaClass.simpleName).error()
        }
}
