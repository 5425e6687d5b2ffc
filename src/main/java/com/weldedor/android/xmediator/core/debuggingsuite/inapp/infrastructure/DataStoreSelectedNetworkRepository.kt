/*
 * Keeps one selected network name in a Preferences DataStore file under the app's files directory,
 * under a single string key. Writes and removals run as DataStore edit transactions, and reads
 * take the current stored snapshot.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

internal class DataStoreSelectedNetworkRepository(
    private val dataStore: DataStore<Preferences>
) : SelectedNetworkRepository {
    /**
     * The DataStore does its file work on the io dispatcher, and SupervisorJob stops one failed
     * child job from cancelling the whole scope.
     */
    constructor(application: Application, coroutineDispatchers: CoroutineDispatchers) : this(
        PreferenceDataStoreFactory.create(scope = CoroutineScope(coroutineDispatchers.io + SupervisorJob())) {
            File(application.filesDir, "datastore/com_weldedor_selected_network.preferences_pb")
        }
    )

    /**
     * Only partnerName is saved, so later reads return just the name and not a NetworkStatus.
     */
    override suspend fun update(network: NetworkStatus.Successful) {
        dataStore.edit { settings ->
            settings[KEY_NETWORK_NAME] = network.partnerName
        }
    }

    /**
     * Returns null when no name was ever saved or after it was cleared, because firstOrNull reads
     * only the first snapshot.
     */
    override suspend fun readNetworkName(): String? =
        dataStore.data
            .map { preferences -> preferences[KEY_NETWORK_NAME] }
            .firstOrNull()

    override suspend fun clearSelectedNetwork() {
        dataStore.edit { settings ->
            settings.remove(KEY_NETWORK_NAME)
        }
    }

    private companion object {
        /**
         * This key name is what is stored on disk, so renaming it would leave names saved earlier
         * unreadable.
         */
        val KEY_NETWORK_NAME = stringPreferencesKey("selected_network_name")
    }
}
