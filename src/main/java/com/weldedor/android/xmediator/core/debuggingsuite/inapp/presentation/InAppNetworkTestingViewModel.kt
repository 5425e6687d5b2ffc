package com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.ClearSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetTestableNetworks
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.SaveSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Position of the "None" entry prepended to the partner list
private const val POSITION_NONE = 0

/**
 * ViewModel for the in-app debugging feature, handling the data and logic of a network-specific actions
 * in the In App Debugging Suite. It interacts with use cases like [GetTestableNetworks] to retrieve
 * partner network data and provides observable flow to the UI with available partner networks.
 * The coroutine scope handles asynchronous tasks and must be cancelled to prevent leaks when the ViewModel is no longer needed.
 */
internal class InAppNetworkTestingViewModel(
    private val getTestableNetworks: GetTestableNetworks,
    private val getSelectedNetwork: GetSelectedNetwork,
    private val saveSelectedNetwork: SaveSelectedNetwork,
    private val clearSelectedNetwork: ClearSelectedNetwork,
    private val coroutineScope: CoroutineScope = CoroutineScope(CoroutineDispatchers().computation)
) {
    private var selectedPartnerName: String? = null
    private val _partners = MutableStateFlow<List<NetworkStatus.Successful>>(emptyList())
    val partners: Flow<List<PartnerUI>> = _partners.map {
        val partnersUI = it.toUI()
        // None is selected when no partner matches the stored name, including when the list is
        // empty or the name is null.
        partnersUI.addNonePartner(isSelected = !partnersUI.any { partner -> partner.isSelected })
    }

    init {
        coroutineScope.launch {
            // Read before _partners is set, so the emitted list is mapped with the stored
            // selection already known.
            selectedPartnerName = getSelectedNetwork.execute()
            _partners.value = getTestableNetworks.execute()
        }
    }

    fun onCleared() {
        coroutineScope.cancel()
    }

    private fun List<NetworkStatus.Successful>.toUI(): List<PartnerUI> {
        return this.map {
            PartnerUI(name = it.partnerName, isSelected = it.partnerName == selectedPartnerName)
        }
    }

    /**
     * The result is always one entry longer than the receiver, with None first to match
     * POSITION_NONE.
     */
    private fun List<PartnerUI>.addNonePartner(isSelected: Boolean = false): List<PartnerUI> =
        listOf(PartnerUI.empty().copy(isSelected = isSelected)) + this

    fun onPartnerSelected(position: Int) {
        // Runs without waiting for completion; after onCleared cancels the scope, nothing launched
        // here runs.
        if (position == POSITION_NONE) {
            selectedPartnerName = null
            coroutineScope.launch {
                clearSelectedNetwork.execute()
            }
        } else {
            selectedPartnerName = _partners.value[position - 1].partnerName
            coroutineScope.launch {
                // UI position 0 is the None entry, so position 3 maps to _partners.value[2];
                // position must not exceed the partner count.
                saveSelectedNetwork.execute(_partners.value[position - 1])
            }
        }
    }
}
