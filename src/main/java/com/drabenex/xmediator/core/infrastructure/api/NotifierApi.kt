/*
 * Declares a Retrofit suspend endpoint that POSTs a notification payload to a waterfall event path
 * with header `X-Api-Version: 3`. The companion supplies the event names, and the `Response<Unit>`
 * return type exposes the HTTP status without a body.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.NotificationPayloadDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

internal interface NotifierApi {

    @Headers("X-Api-Version: 3")
    @POST("xmediator/waterfall/{eventName}")
    suspend fun notify(@Path("eventName") eventName: String, @Body payload: NotificationPayloadDto): Response<Unit>

    /**
     * Each constant fills the `{eventName}` path segment; for example, `CLICK` gives
     * `xmediator/waterfall/click`.
     */
    companion object EventName {
        const val MATCHED_REQUEST = "matched-request"
        const val UNMATCHED_REQUEST = "unmatched-request"
        const val IMPRESSION = "impression"
        const val IMPRESSION_ERROR = "impression-error"
        const val CLICK = "click"
        const val EARNED_REWARD = "earned-reward"
    }
}
