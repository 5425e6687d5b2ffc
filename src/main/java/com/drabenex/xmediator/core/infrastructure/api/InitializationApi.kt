package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.InitResponseDTO
import com.drabenex.xmediator.core.infrastructure.dto.InitializationRequestDTO
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface InitializationApi {

    /**
     * The app key goes in the header that the client of every API adds.
     */
    @POST("xmediator/init")
    suspend fun initialize(@Body request: InitializationRequestDTO): Response<InitResponseDTO>
}
