/*
 * Turns one init call into an Either of HttpError or InitResponse. The request is mapped to its
 * DTO and posted through InitializationApi on the IO dispatcher. A 2xx answer with a body is
 * converted, and its partners are handed to PrebidPartnersRepository before the response is
 * returned, so the bidding partners are stored whenever a success comes back.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import android.app.Application
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.dto.InitializationRequestDTO
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/**
 * Posts the init request on the IO dispatcher, and keeps the bidding partners of the answer. An
 * error status gives ServerError, a back end that can't be reached NetworkError, and an answer
 * that can't be read Unexpected; nothing is thrown.
 */
internal class InitializationRepositoryDefault(
    private val application: Application,
    private val initializationApi: InitializationApi,
    private val xIfaProvider: XIfaProvider,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val prebidPartnersRepository: PrebidPartnersRepository,
) {

    /**
     * Suspends until the answer arrives; cancellation is the only thing that leaves this method as
     * an exception.
     */
    suspend fun initialize(request: InitializationRequest): Either<HttpError, InitResponse> =
        withContext(coroutineDispatchers.io) {
            try {
                val response = initializationApi.initialize(InitializationRequestDTO.from(request))
                val body = response.body()
                // A 2xx with no body falls to the else branch and becomes a ServerError with that
                // 2xx code.
                if (response.isSuccessful && body != null) {
                    body.toInitResponse().also { prebidPartnersRepository.save(it.partners) }.success()
                } else {
                    // The error body text is preferred; a blank or missing one falls back to the
                    // status message, e.g. a 503 with an empty body gives ServerError(503, the
                    // status message).
                    val message = response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: response.message()
                    HttpError.ServerError(response.code(), message).error()
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled caller is not turned into an Unexpected error.
                throw e
            } catch (e: IOException) {
                // IOException covers failures to reach the back end; a null message falls back to
                // the exception's toString.
                HttpError.NetworkError(e.message ?: e.toString()).error()
            } catch (e: Exception) {
                // Any other exception, e.g. one thrown by toInitResponse, becomes Unexpected.
                HttpError.Unexpected(e.message ?: e.toString()).error()
            }
        }
}
