/*
 * Installs a recording default uncaught-exception handler, then initializes the SDK, which puts
 * its own handler in front. Two crashes are thrown at that handler: one with the app's frame on
 * top and one attributed to the SDK. The recorder receives both, and the number of report files it
 * sees at each call shows that only the SDK crash was written first. A second init, with user
 * properties set, sends the saved report to xmediator/errors and removes the file.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking

import android.app.Activity
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.UserProperties
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.TestBackend
import testsupport.initSdk
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class ErrorTrackingTest {

    private fun crash(message: String, vararg classes: String) = IllegalStateException(message).apply {
        stackTrace = classes.map { StackTraceElement(it, "run", null, 1) }.toTypedArray()
    }

    @Test
    fun sdkCrashIsKeptBeforeThePreviousHandlerAndSentOnTheNextInit() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val reports = File(activity.filesDir, "xmediator_error_reports")
        val seen = mutableListOf<String>()
        // Records each message with the number of report files present at the moment the previous
        // handler is called.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += "${e.message}:${reports.list().orEmpty().size}" }
        initSdk(activity)

        // Under Robolectric the app's package is the manifest's, com.drabenex.xmediator.core.
        val app = "${activity.packageName}.MainActivity"
        // After init the default handler is the SDK's, which still forwards to the recorder.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // The app's frame is on top, so nothing is saved: count 0.
        handler.uncaughtException(Thread.currentThread(), crash("app", app, "com.drabenex.xmediator.mediation.Adapter"))
        // java.util.Map matches nothing, and the next frame is the mediation adapter, so the
        // report is on disk before the recorder runs: count 1.
        handler.uncaughtException(Thread.currentThread(), crash("boom", "java.util.Map", "com.drabenex.xmediator.mediation.Adapter", app))
        assertEquals(listOf("app:0", "boom:1"), seen)

        XMediatorSdk.setUserProperties(UserProperties(userId = "user-1"))
        initSdk(activity)
        // Sending happens during this init, and the file is deleted once it has been sent.
        waitFor("report sent and removed") { reports.list().orEmpty().isEmpty() }
        val sent = TestBackend.backend.received.single { it.path == "xmediator/errors" }.body
        assertEquals("crash", sent["type"].asString)
        assertEquals("XMediator", sent["owner"].asString)
        assertTrue(sent["message"].asString.startsWith("CRASH in thread ${Thread.currentThread().name}, attributed to XMediator: java.lang.IllegalStateException: boom"))
        assertTrue(sent["user_properties"].toString().contains("user-1"))
        // Each of these context fields must be present in the sent report.
        listOf("session_id", "app", "sdk", "device", "app_status", "test", "verbose").forEach { assertTrue(it, sent.has(it)) }
    }
}
