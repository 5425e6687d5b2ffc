/*
 * Detects a side-to-side shake of the device and then shows a floating button over the most
 * recently resumed activity; tapping the button opens the integration report. Lifecycle callbacks
 * registered at construction track the last resumed activity through a weak reference, and start
 * can also overwrite it. The accelerometer listener exists only after enable is called. Each
 * reading is reduced to a magnitude and the sign of its x axis and then compared with the last
 * strong reading.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import android.app.Activity
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.report.view.IntegrationReportActivity
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.FloatingButton
import java.lang.ref.WeakReference
import kotlin.math.sqrt

/**
 * Acceleration magnitude, in the sensor's m/s² units, that both compared readings must exceed;
 * gravity alone is about 9.8, so a device at rest never qualifies.
 */
private const val ACCELERATION_THRESHOLD = 30.0f

internal class ShakeGestureDetector(private val application: Application) : GestureDetector {
    /**
     * A weak reference does not keep a finished activity alive; if it is null or cleared, no
     * button is shown.
     */
    private var activityWeakReference: WeakReference<Activity?> = WeakReference(null)

    private val activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // No-op
        }

        override fun onActivityStarted(activity: Activity) {
            // No-op
        }

        override fun onActivityResumed(activity: Activity) {
            // Every resume replaces the target, so the button goes to whichever activity came to
            // the foreground last.
            activityWeakReference = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // No-op
        }

        override fun onActivityStopped(activity: Activity) {
            // No-op
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // No-op
        }

        override fun onActivityDestroyed(activity: Activity) {
            // No-op
        }
    }

    init {
        application.registerActivityLifecycleCallbacks(activityLifecycleCallback)
    }

    override fun start(activityWeakReference: WeakReference<Activity?>) {
        this.activityWeakReference = activityWeakReference
    }

    /**
     * Registers the one accelerometer listener of the process; DIComponent calls it once, when it
     * builds the detector.
     */
    fun enable() {

        XMediatorLogger.info(Category.debuggingSuite) { "Shake detector started" }

        // The last acceleration is seeded below the threshold, so a single strong reading cannot
        // trigger a shake; a second strong reading is needed.
        var lastXDirection = 0
        var lastAcceleration = SensorManager.GRAVITY_EARTH

        val sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        val accelerometerSensor =
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        sensorManager.registerListener(
            object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    event?.let {
                        // Sign of x, either 1 or -1; when x is 0 the division is 0/0, which is
                        // NaN, and NaN.toInt() is 0.
                        val currentXDirection = (it.values[0] / Math.abs(it.values[0])).toInt()
                        val currentAcceleration = calculateAcceleration(it.values[0], it.values[1], it.values[2])

                        if (
                            isShaking(currentAcceleration, lastAcceleration, currentXDirection, lastXDirection) &&
                            isNotShowingDebuggingSuiteActivity()
                        ) {
                            onGesture()
                        }

                        // Only strong readings are remembered, so weak readings between two swings
                        // do not break the pair. Example: (35,0,0) stores 35 with direction 1; a
                        // later (-32,5,0) gives sqrt(1049)≈32.4 with direction -1, so the shake
                        // fires.
                        if (currentAcceleration > ACCELERATION_THRESHOLD) {
                            lastXDirection = currentXDirection
                            lastAcceleration = currentAcceleration
                        }
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                    // No-op
                }
            },
            accelerometerSensor,
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    private fun onGesture() {
        // Nothing happens if the remembered activity has already been collected.
        activityWeakReference.get()?.let {
            FloatingButton().showIn(it) { IntegrationReportActivity.launch(application) }
        }
    }

    private fun calculateAcceleration(xValue: Float, yValue: Float, zValue: Float) =
        sqrt(xValue * xValue + yValue * yValue + zValue * zValue)

    private fun isNotShowingDebuggingSuiteActivity() =
        !IntegrationReportActivity.isActive().get()

    private fun isShaking(
        acceleration: Float,
        lastAcceleration: Float,
        currentXDirection: Int,
        lastXDirection: Int
    ) = acceleration > ACCELERATION_THRESHOLD &&
        lastAcceleration > ACCELERATION_THRESHOLD &&
        currentXDirection != lastXDirection
}
