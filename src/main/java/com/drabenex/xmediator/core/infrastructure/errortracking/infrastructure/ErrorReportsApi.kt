package com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface ErrorReportsApi {

    /**
     * A 2xx status means the back end accepted the report.
     */
    @POST("xmediator/errors")
    suspend fun send(@Body report: ErrorReportDto): Response<Unit>
}
