package com.drabenex.xmediator.core.domain.banner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.xmediator.core.api.Banner
import kotlin.math.roundToInt

/**
 * Holds the banner's view, sized in dp for the banner size, and puts each network banner's view in
 * it in place of the previous one.
 */
internal class EmbeddableInflaterDefault(context: Context, bannerSize: Banner.Size) {
    private val density = context.resources.displayMetrics.density

    val view: FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            (bannerSize.width * density).roundToInt(),
            (bannerSize.height * density).roundToInt()
        )
    }

    fun inflate(adapterView: View) {
        view.removeAllViews()
        (adapterView.parent as? ViewGroup)?.removeView(adapterView)
        view.addView(
            adapterView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    fun clear() = view.removeAllViews()
}
