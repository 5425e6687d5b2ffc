/*
 * Shows a debugging screen that reports app details and the state of each ad network integration,
 * filling its views from two flows supplied by a presenter. onCreate stores the presenter and a
 * main-thread scope, then starts one collector for app info and one for network info, and each
 * collector writes views as values arrive. Network results either show an error message or add
 * rows for working and missing adapters, plus an optional live testing dialog. onDestroy cancels
 * the scope and clears the presenter and any live testing view model, and a shared flag records
 * whether a screen is currently open.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.InAppNetworkTestingViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportContract
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.utils.addLaunchInspectorAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class IntegrationReportActivity: Activity() {
    companion object {
        /**
         * One flag in the companion object serves every instance: onCreate sets it to true and
         * onDestroy sets it to false.
         */
        private val isActive = AtomicBoolean(false)

        /**
         * Hands out the flag object itself, so callers see later changes and can also set it.
         */
        fun isActive(): AtomicBoolean {
            return isActive
        }
        
        fun launch(context: Context) {
            XMediatorLogger.debug(Category.debuggingSuite) { "Creating DebuggerSuiteActivity..." }

            val intent = Intent(context, IntegrationReportActivity::class.java)
            // The context may not be an Activity, and Android only allows starting an Activity
            // from a non-Activity context when this flag is set.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
    
    private lateinit var presenter: IntegrationReportContract
    private lateinit var mainScope: CoroutineScope
    internal var inAppNetworkTestingViewModel: InAppNetworkTestingViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isActive.set(true)
        // Must exist before addAppInfo and addIntegrationsSection launch into it; the main
        // dispatcher lets the collectors change views directly.
        mainScope = CoroutineScope(CoroutineDispatchers().main)
        window.statusBarColor = ContextCompat.getColor(this, R.color.com_weldedor_color_x3m_red)
        setContentView(R.layout.com_weldedor_layout_activity_debugger_suite)
        actionBar?.hide()
        
        // The presenter has to be assigned before the two calls below, because both read its flows
        // at once.
        presenter = DIComponent.createDebuggerSuitePresenter()
        addAppInfo()
        addIntegrationsSection()
    }

    private fun addIntegrationsSection() {
        mainScope.launch {
            // Every emission is handled; rows are appended to the layouts and not removed first,
            // so each Success value adds its own rows.
            presenter.networkInfo.collect { networkInfo ->
                when (networkInfo) {
                    NetworkInfo.Failed             -> setErrorMessage(R.string.com_weldedor_string_sdk_integrations_init_failed)
                    NetworkInfo.SdkNotInitialized  -> setErrorMessage(R.string.com_weldedor_string_sdk_integrations_missing_init)
                    is NetworkInfo.Success         -> {
                        // When the Success value reports no adapters, only the empty message
                        // appears, with no lists and no live testing button.
                        if (networkInfo.hasNoAdapters()) setErrorMessage(R.string.com_weldedor_string_sdk_integrations_empty)
                        else {
                            // The button is set up first, then the working adapters, then the
                            // missing ones, each in the order of its list.
                            addLiveTestingButton()
                            addSdkIntegrations(networkInfo.successAdapters)
                            addMissingIntegrations(networkInfo.missingAdapters)
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the missing-integrations section so that only the message is visible when integrations
     * failed or were not started.
     */
    internal fun setErrorMessage(messageResId: Int) {
        findViewById<View>(R.id.x3m_missing_integrations_view).visibility = View.GONE
        findViewById<TextView>(R.id.sdk_integrations_error_message).run {
            visibility = View.VISIBLE
            text = getString(messageResId)
        }
    }

    override fun onDestroy() {
        isActive.set(false)
        // Cancelling first stops both collectors, so no further emission touches views after the
        // presenter is cleared.
        mainScope.cancel()
        presenter.onCleared()
        // Stays null unless the live testing toggle was on when a Success value with adapters
        // arrived.
        inAppNetworkTestingViewModel?.onCleared()
        super.onDestroy()
    }

    private fun addAppInfo() {
        findViewById<View>(R.id.buttonBack).setOnClickListener { finish() }
        mainScope.launch {
            // Each emission overwrites every field, so the screen shows the latest app info.
            presenter.appInfoUI.collect {
                XMediatorLogger.debug(Category.debuggingSuite) { it.appInfoMessage() }

                findViewById<TextView>(R.id.app_key).text = it.appKey
                findViewById<TextView>(R.id.sdk_version).text = it.sdkVersion
                findViewById<TextView>(R.id.app_version).text = it.appVersion
                findViewById<TextView>(R.id.bundle_id).text = it.bundleId
                findViewById<TextView>(R.id.toolbar_clickable_zone).addLaunchInspectorAction()
                findViewById<TextView>(R.id.ifa_id).text = it.ifa
                findViewById<TextView>(R.id.xifa_id).text = it.xIfa
                it.consentInformation.run {
                    // The consent block is hidden only when both values are null; for example,
                    // hasUserConsent true with doNotSell null shows "true" and "N/D".
                    if (hasUserConsent == null && doNotSell == null) {
                        findViewById<View>(R.id.x3m_consent_information).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.x3m_consent_information).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.x3m_has_user_consent_id).text = hasUserConsent?.toString() ?: "N/D"
                        findViewById<TextView>(R.id.x3m_do_not_sell_id).text = doNotSell?.toString() ?: "N/D"
                    }
                }
            }
        }
    }

    internal fun addSdkIntegrations(adapters: List<NetworkStatus.Successful>) {
        val layout = findViewById<LinearLayout>(R.id.sdk_integrations)
        // An empty list shows the empty message in place of rows and leaves the layout unchanged.
        if (adapters.isEmpty()) {
            findViewById<TextView>(R.id.sdk_integrations_error_message).run {
                visibility = View.VISIBLE
                text = resources.getText(R.string.com_weldedor_string_sdk_integrations_empty)
            }
        } else {
            // Hiding the message matters when it is already visible and rows are now being added.
            findViewById<TextView>(R.id.sdk_integrations_error_message).visibility = View.GONE
            adapters.forEach { adapter ->
                XMediatorLogger.debug(Category.debuggingSuite) { "Found ${adapter.partnerName} adapter version ${adapter.adapterVersion}" }
                addPartnerStatusSuccess(adapter, layout)
            }
        }
    }

    internal fun addMissingIntegrations(adapters: List<NetworkStatus.MissingAdapter>) {
        val layout = findViewById<LinearLayout>(R.id.adapter_missing_integrations)
        // The section stays hidden when no adapter is missing, so an empty header is never shown.
        if (adapters.isEmpty()) {
            findViewById<View>(R.id.x3m_missing_integrations_view).visibility = View.GONE
        } else {
            findViewById<View>(R.id.x3m_missing_integrations_view).visibility = View.VISIBLE
            adapters.forEach { adapter ->
                XMediatorLogger.debug(Category.debuggingSuite) { "Missing adapter for ${adapter.partnerName}" }
                addPartnerStatusMissing(adapter, layout)
            }
        }
    }

    private fun addPartnerStatusSuccess(item: NetworkStatus.Successful, partnerListLayout: LinearLayout) {
        // Inflating with attachToRoot false uses the parent's layout params, and the row is added
        // by hand right below, so rows follow list order.
        val partnerView = LayoutInflater.from(this).inflate(R.layout.com_weldedor_layout_list_item_success_partner, partnerListLayout, false).apply {
            findViewById<TextView>(R.id.tv_network_name).text = item.partnerName
            findViewById<TextView>(R.id.tv_sdk_version).text = item.sdkVersion
            findViewById<TextView>(R.id.tv_adapter_version).text = item.adapterVersion
        }

        partnerListLayout.addView(partnerView)
    }

    /**
     * Same pattern as the success rows, but each row shows the partner's error text in place of
     * the version fields.
     */
    private fun addPartnerStatusMissing(item: NetworkStatus.MissingAdapter, partnerListLayout: LinearLayout) {
        val partnerView = LayoutInflater.from(this).inflate(R.layout.com_weldedor_layout_list_item_missing_partner, partnerListLayout, false).apply {
            findViewById<TextView>(R.id.tv_network_name).text = item.partnerName
            findViewById<TextView>(R.id.tv_adapter_error).text = item.error
        }

        partnerListLayout.addView(partnerView)
    }

    internal fun addLiveTestingButton() {
        // The view model is only created when the toggle is on, which is why the field is nullable
        // and uses safe calls.
        if (XMediatorToggles.liveTestingEnabled) {
            inAppNetworkTestingViewModel = DIComponent.createLiveTestingViewModel()
            findViewById<View>(R.id.container_live_testing).visibility = View.VISIBLE
            findViewById<View>(R.id.button_live_testing).setOnClickListener {
                mainScope.launch {
                    // first() takes the current partner list once per click, so the dialog shows a
                    // snapshot; a null view model or list skips the dialog.
                    inAppNetworkTestingViewModel?.partners?.first()?.let { items ->
                        val itemList = items.map { partner ->
                            if (partner.isSelected) "* ${partner.name}" else partner.name
                        }

                        val adapter = ArrayAdapter(this@IntegrationReportActivity, android.R.layout.simple_list_item_1, itemList)
                        // The click index is a position in itemList, which maps items one-to-one
                        // in order, so it is also the partner's position in items.
                        val dialog = AlertDialog.Builder(this@IntegrationReportActivity).setAdapter(adapter) { _, position ->
                            inAppNetworkTestingViewModel?.onPartnerSelected(position)
                        }.create()
                        // The chosen position goes to onPartnerSelected, and the next click builds
                        // a new dialog from the partner list as it is then.
                        dialog.show()
                    }
                }
            }
        }
    }
}
