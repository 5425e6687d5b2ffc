package testsupport

import android.app.Activity
import android.os.Looper
import backend.BackendStandIn
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.utils.HostSupplier
import org.robolectric.Shadows.shadowOf

/**
 * Each test class runs in its own JVM (surefire reuseForks=false), so the SDK's singletons and this
 * back-end stand-in live for one class. A test may change `backend.config` before the first init.
 */
object TestBackend {
    val backend: BackendStandIn by lazy { BackendStandIn.fromFile().start().also { HostSupplier.host = it.host } }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds, the SDK's network calls running on other threads. */
fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idleMain()
        Thread.sleep(10)
    }
}

/** Initializes the SDK against the back-end stand-in and waits for its InitResult. */
fun initSdk(
    activity: Activity,
    appKey: String = "example-app-key",
    mediationResults: MutableList<MediationResult> = mutableListOf()
): InitResult {
    TestBackend.backend
    var result: InitResult? = null
    XMediatorSdk.initialize(activity, appKey, InitSettings(), { result = it }, { mediationResults.add(it) })
    waitFor("init") { result != null }
    return result!!
}
