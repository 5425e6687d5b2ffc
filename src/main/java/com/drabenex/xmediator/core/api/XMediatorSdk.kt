/*
 * Exposes the SDK's static entry points, and each one forwards to the DIComponent graph.
 * initialize builds that graph first and then runs its initializer. The setters hand user
 * properties and consent to the services held in the graph. openDebuggingSuite only launches the
 * integration report screen.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.di.DIComponent
import com.weldedor.android.xmediator.core.debuggingsuite.report.view.IntegrationReportActivity
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient

/**
 * Entry point of the XMediator SDK.
 */
object XMediatorSdk {

    /**
     * Initialize the SDK.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings = InitSettings(),
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit = {
            if (it is MediationResult.Failure)
                throw IllegalStateException("XMediatorSdk is not initialized. Failure: ${it.cause}")
        }
    ) {
        // Builds the graph from the application, app key, client version and a new OkHttpClient.
        // It runs first, so the next line reads the initializer from the graph it just built.
        DIComponent.initialize(activity.application, appKey, initSettings.clientVersion, OkHttpClient())
        // The activity itself, not only its application, goes to the initializer. The default
        // mediationCallback throws IllegalStateException on MediationResult.Failure, so a caller
        // that passes no callback gets that exception on failure.
        DIComponent.initializer.initialize(activity, appKey, initSettings, initCallback, mediationCallback)
    }

    /**
     * Set the user properties related to advertising.
     */
    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) {
        DIComponent.userPropertiesService.update(userProperties)
    }

    /**
     * Set the user properties related to consent regulations.
     */
    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformation) {
        // The consent value is stored as given. ConsentInformation compares both flags in equals,
        // so two instances with the same flags count as equal.
        DIComponent.consentRepository.save(consentInformation)
    }

    /**
     * Opens the report screen from any Context and calls nothing on DIComponent.
     */
    @JvmStatic
    fun openDebuggingSuite(context: Context) {
        IntegrationReportActivity.launch(context)
    }

}
