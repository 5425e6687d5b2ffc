/*
 * Flattens each InternalInstanceResult of a waterfall into the JSON row sent with tracking events,
 * turning the sealed result and error cases into fixed strings.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.google.gson.annotations.SerializedName

/**
 * One waterfall instance in a tracking event. Latency and error are null when they do not apply.
 */
internal data class InstanceResultDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("ecpm") val ecpm: Double?,
    @SerializedName("result") val result: String,
    @SerializedName("latency") val latency: Long?,
    @SerializedName("error") val error: String?,
    @SerializedName("creative_id") val creativeId: String?,
)

internal fun List<InternalInstanceResult>.toDto(): List<InstanceResultDto> = map { it.toDto() }

/**
 * result names the sealed case. latency, in milliseconds, is filled only when the result is also
 * Attempted; error is filled only for Failure, and creative_id only for Success. Any other case
 * leaves these fields null.
 */
internal fun InternalInstanceResult.toDto() = InstanceResultDto(
    id = information.id,
    name = information.name,
    ecpm = information.ecpm,
    result = when (this) {
        is InternalInstanceResult.Success -> "success"
        is InternalInstanceResult.Failure -> "failure"
        is InternalInstanceResult.Unused -> "unused"
    },
    latency = (this as? InternalInstanceResult.Attempted)?.latency?.inMilliseconds(),
    error = (this as? InternalInstanceResult.Failure)?.error?.toInstanceErrorString(),
    creativeId = (this as? InternalInstanceResult.Success)?.creativeId,
)

/**
 * Example: RequestFailed with code 404 and message "Not Found" gives "request_failed_404_Not
 * Found". With both values null it is just "request_failed". Skipped with reason x gives
 * "skipped_x".
 */
internal fun InstanceError.toInstanceErrorString() = when (this) {
    InstanceError.Timeout -> "timeout"
    InstanceError.Initialization -> "initialization"
    InstanceError.InvalidConfiguration -> "invalid_configuration"
    is InstanceError.RequestFailed -> listOfNotNull("request_failed", code, message).joinToString("_")
    is InstanceError.Skipped -> "skipped_$reason"
}
