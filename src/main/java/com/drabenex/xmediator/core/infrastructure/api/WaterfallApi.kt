/*
 * Retrofit declaration that posts a WaterfallRequestDTO to xmediator/waterfall as a suspend call,
 * returning the raw Response so the caller checks status and body.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface WaterfallApi {

    @POST("xmediator/waterfall")
    suspend fun getWaterfall(@Body request: WaterfallRequestDTO): Response<WaterfallResponseDTO>
}
