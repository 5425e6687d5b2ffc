/*
 * Fetches a waterfall through WaterfallApi and turns every outcome into an Either. A successful
 * response with a body becomes the Waterfall, and anything else becomes an HttpError. Coroutine
 * cancellation is rethrown, not turned into an error.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.consent.putConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

internal class WaterfallRepositoryDefault(
    private val api: WaterfallApi
) : WaterfallRepository {

    /**
     * The request's consent is put into every instance's params, for the network adapters.
     */
    override suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall> =
        try {
            val response = api.getWaterfall(WaterfallRequestDTO.from(waterfallRequest))
            val body = response.body()
            // A 2xx response with no body is reported like a server failure, with its status code.
            if (response.isSuccessful && body != null) {
                val waterfall = body.toWaterfall()
                waterfall.copy(
                    instances = waterfall.instances.map { it.copy(params = it.params.putConsent(waterfallRequest.consent)) }
                ).success()
            } else {
                HttpError.ServerError(response.code(), response.message()).error()
            }
        } catch (exception: CancellationException) {
            // CancellationException is an Exception, so without this catch the last branch would
            // turn a cancelled or timed-out caller into an Unexpected error.
            throw exception
        } catch (exception: IOException) {
            // IOException covers connection and read failures. When the message is null, the
            // exception's own text is used.
            HttpError.NetworkError(exception.message ?: exception.toString()).error()
        } catch (exception: Exception) {
            HttpError.Unexpected(exception.message ?: exception.toString()).error()
        }
}
