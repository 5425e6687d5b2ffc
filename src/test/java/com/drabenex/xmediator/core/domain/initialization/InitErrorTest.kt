/*
 * Initializes the SDK through the initSdk helper with an app key the test back end refuses. It
 * checks that the failure comes back as an InitResult.Error carrying the server's 401 body, not as
 * a thrown exception.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.MediationResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.initSdk

/** Init, error path: an unknown app key gives an InitResult error, not a throw. */
@RunWith(RobolectricTestRunner::class)
class InitErrorTest {

    @Test
    fun unknownAppKeyGivesInitErrorAndNoNetworkInitialized() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<MediationResult>()

        val result = initSdk(activity, "unknown-key", results)

        assertEquals(InitResult.Error("""ServerError(code=401, message={"error":"unknown app key"})"""), result)
        // No partner network reports a result, so a failed init request stops before any network
        // is initialized.
        assertEquals(emptyList<MediationResult>(), results)
    }
}
