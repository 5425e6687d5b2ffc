package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.api.Banner

/**
 * The size a network adapter builds its banner for.
 */
enum class BannerSize {
    Phone,
    Tablet,
    Mrec
}

internal fun Banner.Size.toBannerSize(): BannerSize = when (this) {
    Banner.Size.Phone -> BannerSize.Phone
    Banner.Size.Tablet -> BannerSize.Tablet
    Banner.Size.Mrec -> BannerSize.Mrec
}
