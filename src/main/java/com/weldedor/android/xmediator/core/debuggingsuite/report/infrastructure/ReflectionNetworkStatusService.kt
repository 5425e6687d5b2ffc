/*
 * Reports, for each saved partner, whether its network class can be loaded in the app;
 * GetNetworksInfo consumes the result. The work runs on the IO dispatcher, and adapter versions
 * are fetched once per call and looked up by partner name.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure

import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.infrastructure.providers.AdapterVersionsProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.PartnerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import kotlinx.coroutines.withContext

/**
 * Shown as the adapter version when the provider has no entry under the partner's name.
 */
private const val NOT_AVAILABLE = "N/D"

/**
 * A partner of the last initialization is integrated when its network class can be loaded; the
 * network built from it gives its SDK's version.
 */
internal class ReflectionNetworkStatusService(
    private val partnerRepository: PartnerRepository,
    private val adaptersVersionProvider: AdapterVersionsProvider,
    private val coroutineDispatchers: CoroutineDispatchers
) : NetworkStatusService {

    override suspend fun getNetworksStatus(): List<NetworkStatus> = withContext(coroutineDispatchers.io) {
        val adapterVersions = adaptersVersionProvider.getAdapterVersions()
        // One status per partner, in the order the repository holds them; an empty repository
        // gives an empty list.
        partnerRepository.get().map { partner ->
            val network = createNetwork(partner.classname)
            if (network != null) {
                NetworkStatus.Successful(
                    id = partner.id,
                    partnerName = partner.name,
                    sdkVersion = network.sdkVersion,
                    adapterVersion = adapterVersions[partner.name] ?: NOT_AVAILABLE
                )
            } else {
                NetworkStatus.MissingAdapter(id = partner.id, partnerName = partner.name)
            }
        }
    }

    private fun createNetwork(className: String): MediationNetwork? =
        try {
            // With initialize set to false the class is not initialized at lookup, only when the
            // no-argument constructor runs. Only a missing class is turned into null; any other
            // failure here leaves the method as an exception.
            Class.forName(className, false, javaClass.classLoader).getDeclaredConstructor().newInstance() as MediationNetwork
        } catch (e: ClassNotFoundException) {
            null
        }
}
