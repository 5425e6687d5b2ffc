/*
 * Builds the JSON body of the SDK initialization request from the domain InitializationRequest,
 * with the JSON keys fixed by the SerializedName annotations on each field.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.google.gson.annotations.SerializedName

/**
 * The field names sent to the server come only from the SerializedName values, so renaming a
 * Kotlin property is harmless but changing an annotation changes the request.
 */
internal data class InitializationRequestDTO(
    @SerializedName("app")val app: AppInfoDto,
    @SerializedName("sdk")val sdk: SdkInfoDto,
    @SerializedName("test")val test: Boolean,
    @SerializedName("verbose")val verbose: Boolean,
    @SerializedName("placement_ids")val placementIds: List<String>?,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("app_status") val appStatus: AppStatusDTO,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
) {
    companion object {
        /**
         * Both the app and sdk sections are derived from the same appDetails, while device, app
         * status and user properties go through their own DTO converters.
         */
        fun from(
            initializationRequest: InitializationRequest
        ): InitializationRequestDTO {
            // Placement ids are copied into a List only when present; a null collection stays null
            // instead of becoming an empty list.
            return InitializationRequestDTO(
                app = initializationRequest.appDetails.toAppInfoDto(),
                sdk = initializationRequest.appDetails.toSdkInfoDto(),
                test = initializationRequest.test,
                verbose = initializationRequest.verbose,
                placementIds = initializationRequest.placementIds?.toList(),
                device = DeviceDTO.from(initializationRequest.device),
                appStatus = AppStatusDTO.from(initializationRequest.appStatus),
                userProperties = UserPropertiesDto.from(initializationRequest.userProperties),
            )
        }
    }
}
