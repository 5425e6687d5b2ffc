/*
 * Shapes a domain WaterfallRequest into the JSON body posted to the waterfall endpoint. from reads
 * the request once, hands each part to its DTO's converter, copies stats as they are, and reduces
 * the client and server bid results to the successful ones. ConsentDTO, ClientBidDTO, ServerBidDTO
 * and BannerSizeDTO are the nested objects the body needs.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidResult
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.google.gson.annotations.SerializedName

/**
 * Only banner_size is nullable here, and it is set only when the request has a banner size. Both
 * "app" and "sdk" are built from the same AppDetails.
 */
internal data class WaterfallRequestDTO(
    @SerializedName("placement_id") val placementId: String,
    @SerializedName("ad_type") val adType: String,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("app") val app: AppInfoDto,
    @SerializedName("sdk") val sdk: SdkInfoDto,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("app_status") val appStatus: AppStatusDTO,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
    @SerializedName("consent") val consent: ConsentDTO,
    @SerializedName("custom_properties") val customProperties: Map<String, Any>,
    @SerializedName("stats") val stats: Map<String, Any>,
    @SerializedName("client_bids") val clientBids: List<ClientBidDTO>,
    @SerializedName("server_bids") val serverBids: List<ServerBidDTO>,
    @SerializedName("banner_size") val bannerSize: BannerSizeDTO?,
) {
    companion object {
        /**
         * Only the bids that succeeded are sent.
         */
        fun from(request: WaterfallRequest): WaterfallRequestDTO =
            WaterfallRequestDTO(
                placementId = request.placementId,
                adType = request.adType.value,
                test = request.test,
                verbose = request.verbose,
                sessionId = request.sessionId,
                app = request.appDetails.toAppInfoDto(),
                sdk = request.appDetails.toSdkInfoDto(),
                device = DeviceDTO.from(request.device),
                appStatus = AppStatusDTO.from(request.appStatus),
                userProperties = UserPropertiesDto.from(request.userProperties),
                consent = ConsentDTO.from(request.consent),
                customProperties = CustomEventPropertiesDto.from(request.customProperties),
                stats = request.stats,
                clientBids = request.bidResults.clientBidResults.mapNotNull { ClientBidDTO.from(it) },
                serverBids = request.bidResults.serverBidResults.mapNotNull { ServerBidDTO.from(it) },
                bannerSize = request.bannerSize?.let { BannerSizeDTO.from(it) },
            )
    }
}

/**
 * Each field may be null, and a consent with no economic area gives a null economic_area.
 */
internal data class ConsentDTO(
    @SerializedName("has_user_consent") val hasUserConsent: Boolean?,
    @SerializedName("do_not_sell") val doNotSell: Boolean?,
    @SerializedName("economic_area") val economicArea: String?,
    @SerializedName("consent_string") val consentString: String?,
    @SerializedName("us_privacy_string") val usPrivacyString: String?,
) {
    companion object {
        fun from(consent: CMPEnrichedConsent) = ConsentDTO(
            hasUserConsent = consent.consentInformation.hasUserConsent,
            doNotSell = consent.consentInformation.doNotSell,
            economicArea = consent.economicArea?.value,
            consentString = consent.consentString,
            usPrivacyString = consent.usPrivacyString,
        )
    }
}

internal data class ClientBidDTO(
    @SerializedName("partner_id") val partnerId: String,
    @SerializedName("partner_name") val partnerName: String,
    @SerializedName("ecpm") val ecpm: Double,
    @SerializedName("server_params") val serverParams: Map<String, Any>,
) {
    companion object {
        /**
         * An Either.Success with a non-null value becomes a DTO, taking the partner id and name
         * from the bid's configuration and the ecpm and server params from the bid. Any other case
         * gives null, which mapNotNull in WaterfallRequestDTO.from drops. Example: three client
         * bids, one of them failed, give two entries in client_bids.
         */
        fun from(result: ClientBidResult): ClientBidDTO? =
            (result.bidNetworkResult as? Either.Success)?.value?.let { bid ->
                ClientBidDTO(
                    partnerId = result.configuration.partnerId,
                    partnerName = result.configuration.partnerName,
                    ecpm = bid.ecpm,
                    serverParams = bid.serverParams,
                )
            }
    }
}

internal data class ServerBidDTO(
    @SerializedName("partner_id") val partnerId: String,
    @SerializedName("partner_name") val partnerName: String,
    @SerializedName("server_params") val serverParams: Map<String, Any>,
) {
    companion object {
        /**
         * Follows the same rule as ClientBidDTO.from, except that the partner id and name come
         * straight from the result and no ecpm is sent, only the response's server params.
         */
        fun from(result: ServerBidResult): ServerBidDTO? =
            (result.serverBidResult as? Either.Success)?.value?.let { response ->
                ServerBidDTO(
                    partnerId = result.partnerId,
                    partnerName = result.partnerName,
                    serverParams = response.serverParams,
                )
            }
    }
}

internal data class BannerSizeDTO(
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
) {
    companion object {
        /**
         * Copies the Banner.Size width and height unchanged.
         */
        fun from(size: Banner.Size) = BannerSizeDTO(width = size.width, height = size.height)
    }
}
