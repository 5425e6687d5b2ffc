/*
 * Checks how ErrorAttributionService names the owner of a throwable or a raw frame array, from the
 * default rules and a host package name. Each case builds an exception whose stack frames are the
 * given class names. The expected owner shows which frame decides: the first frame that matches
 * the app package or a rule, the root cause before its wrappers, and the longer of two matching
 * prefixes. A null owner means the app or no one.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.DefaultRulesRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorAttributionServiceTest {

    private val service = ErrorAttributionService(RuntimeEnvironment.getApplication())
    private val rules = DefaultRulesRepository().getRules()

    /**
     * Frames keep the order given, so the first class is the top of the stack.
     */
    private fun error(vararg classes: String, cause: Throwable? = null) = RuntimeException(cause).apply {
        stackTrace = classes.map { StackTraceElement(it, "run", null, 1) }.toTypedArray()
    }

    private fun owner(error: Throwable, packageName: String = "com.example.game") =
        service.attribute(error, rules, packageName)

    @Test
    fun innermostFrameOfTheAppOrARuleDecides() {
        val sdk = "com.weldedor.android.xmediator.core.Ads"
        // Handler matches nothing, and the next frame matches a rule before the SDK frame is
        // reached.
        assertEquals("Facebook", owner(error("android.os.Handler", "com.facebook.ads.Ad", sdk)))
        assertEquals("XMediator", owner(error("java.util.List", "com.drabenex.xmediator.mediation.unity.Adapter", "com.unity3d.ads.Ads")))
        // The app's own frame comes first, so the owner is null even though an SDK frame follows.
        assertEquals(null, owner(error("com.example.game.Main", sdk)))
        assertEquals(null, owner(error("java.util.List", "android.os.Handler")))
        assertEquals(null, owner(error("com.example.gamer.Main", "android.os.Handler")))
    }

    @Test
    fun rootCauseDecidesBeforeItsWrappers() {
        assertEquals("Unity", owner(error("com.example.game.Main", cause = error("com.unity3d.services.Ads"))))
        // A root cause in the app gives null even though its wrapper's frame matches a rule.
        assertEquals(null, owner(error("com.ironsource.Ads", cause = error("com.example.game.Main"))))
        // A root cause with no matching frame leaves the decision to its wrapper's frames.
        assertEquals("IronSource", owner(error("com.ironsource.Ads", cause = error("java.util.List"))))
    }

    @Test
    fun longerPackageWinsBetweenAppAndRule() {
        // Here the app package is the longer match, so the frame counts as the app's.
        assertEquals(null, owner(error("com.drabenex.game.Main"), "com.drabenex.game"))
        // Here a rule's prefix is longer than the app package com.google.android, so the rule
        // wins.
        assertEquals("GoogleAdManager", owner(error("com.google.android.gms.ads.AdView"), "com.google.android"))
    }

    @Test
    fun anrFramesAreAttributedByTheSameRule() {
        val frames = error("java.lang.Object", "com.facebook.ads.Ad", "com.example.game.Main").stackTrace
        // This overload takes the frames directly, as for an ANR, with no throwable or cause
        // chain.
        assertEquals("Facebook", service.attribute(frames, rules, "com.example.game"))
    }
}
