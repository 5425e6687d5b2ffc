package com.weldedor.android.xmediator.core.debuggingsuite.shared.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.drabenex.xmediator.core.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A floating button that appears on the right side of the screen and disappears after 5 seconds.
 */
class FloatingButton {

    /**
     * Companion members are shared by every FloatingButton, so at most one button is shown
     * process-wide until removeView clears the flag.
     */
    private companion object {
        private val isExecuting = AtomicBoolean(false)

        private const val CLOSE_WIDGET_TIMEOUT = 5000L

        private const val ANIMATION_DURATION = 300L
    }

    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    internal fun showIn(activity: Activity, onClick: () -> Unit) {
        if (isExecuting.get()) return
        isExecuting.set(true)
        val rootViewGroup = activity
            .findViewById<ViewGroup>(android.R.id.content)
            .rootView as ViewGroup
        // Create the floating button
        val floatingButton = LayoutInflater.from(activity)
            .inflate(R.layout.com_weldedor_layout_button_debugger_launch, rootViewGroup, false)
            .apply {
                setOnClickListener {
                    onClick()
                    removeView(rootViewGroup, this)
                }
            }
        // Hidden until the slide begins, so it never flashes at its resting place first.
        floatingButton.visibility = View.INVISIBLE
        // Set layout params for the button
        val buttonParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Position the button on the right side of the screen
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            // FrameLayout adds topMargin to the centred position: a 2000px root gives 500px,
            // putting the button's centre at 1500px.
            topMargin = rootViewGroup.height / 4
        }
        // Add the floating button to the activity's root view
        rootViewGroup.addView(floatingButton, buttonParams)
        // Posted so the button has been measured; before layout its width is 0 and the slide would
        // start at its final position.
        floatingButton.post {
            // Animate the button appearance from right to left
            val animator = ObjectAnimator.ofFloat(
                floatingButton,
                "translationX",
                floatingButton.width.toFloat(),
                0f
            )
            animator.duration = ANIMATION_DURATION
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    floatingButton.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The close countdown starts only after the slide-in finishes.
                    runCloseTimeOut(rootViewGroup, floatingButton)
                }
            })
            animator.start()
        }
    }

    // Removes the button once the close timeout has elapsed
    internal fun runCloseTimeOut(viewGroup: ViewGroup, view: View) {
        // Waits off the main thread, then switches to Main because views may only be removed
        // there.
        coroutineScope.launch {
            delay(CLOSE_WIDGET_TIMEOUT)
            withContext(Dispatchers.Main) {
                removeView(viewGroup, view)
            }
        }
    }

    internal fun removeView(viewGroup: ViewGroup, view: View) {
        // A button already removed by its tap leaves the flag to any button shown since.
        if (view.parent !== viewGroup) return
        viewGroup.removeView(view)
        // Clearing the flag lets the next showIn call display a button again.
        isExecuting.set(false)
    }
}
