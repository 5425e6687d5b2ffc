/*
 * Turns a domain NotificationPayload into the JSON body sent for a tracking notification. Most
 * fields are flattened out of the payload's loadResult, and the app and sdk sections are both
 * derived from appDetails. Typed values such as the notification type, extra instance type and
 * waterfall type are reduced to their string value fields. Device, user and custom event
 * properties are delegated to their own DTO converters.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.google.gson.annotations.SerializedName

/**
 * Only waterfall_position and show_details may be null; every list and map field is non-null, so
 * from() must supply a value for each of them even when the domain has none.
 */
internal class NotificationPayloadDto(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("app") val appInfo: AppInfoDto,
    @SerializedName("sdk") val sdkInfo: SdkInfoDto,
    @SerializedName("placement_id")  val placementId: String,
    @SerializedName("lifecycle_id") val lifecycleId: String,
    @SerializedName("waterfall_id") val waterfallId: String,
    @SerializedName("waterfall_result") val waterfall: List<InstanceResultDto>,
    @SerializedName("waterfall_position") val waterfallPosition: Int?,
    @SerializedName("custom_event_properties") val customEventProperties: Map<String, Any>,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
    @SerializedName("type") val type: String,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("stats") val stats: Map<String, Any>,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>,
    @SerializedName("show_details") val showDetails: ShowDetailsDto?,
    @SerializedName("extra_instances") val extraInstances: List<InstanceResultDto>,
    @SerializedName("extra_instances_type") val extraInstanceType: String,
    @SerializedName("instance_result_type") val waterfallResultType: String,
) {
    companion object {
        /**
         * lifecycleId, waterfallId, waterfall instances, stats and extra instances all come from
         * one loadResult, so a payload's notification always describes a single load.
         */
        fun from(notificationPayload: NotificationPayload): NotificationPayloadDto {
            // notifyParams is the one nullable map here and falls back to emptyMap(); showDetails
            // is converted only when present and otherwise stays null.
            return NotificationPayloadDto(
                sessionId = notificationPayload.sessionId,
                appInfo = notificationPayload.appDetails.toAppInfoDto(),
                sdkInfo = notificationPayload.appDetails.toSdkInfoDto(),
                placementId = notificationPayload.placementId,
                lifecycleId = notificationPayload.loadResult.lifecycleId,
                waterfallId = notificationPayload.loadResult.waterfallId,
                waterfall = notificationPayload.loadResult.instances.toDto(),
                waterfallPosition = notificationPayload.loadResult.winnerInstancePosition,
                customEventProperties = CustomEventPropertiesDto.from(notificationPayload.loadResult.customProperties),
                userProperties = UserPropertiesDto.from(notificationPayload.userProperties),
                type = notificationPayload.type.value,
                device = DeviceDTO.from(notificationPayload.device),
                stats = notificationPayload.loadResult.stats,
                notifyParams = notificationPayload.loadResult.notifyParams ?: emptyMap(),
                showDetails = notificationPayload.showDetails?.toDto(),
                extraInstances = notificationPayload.loadResult.extraInstances.toDto(),
                extraInstanceType = notificationPayload.loadResult.extraInstanceType.value,
                waterfallResultType = notificationPayload.loadResult.waterfallType.value,
            )
        }

    }
}
