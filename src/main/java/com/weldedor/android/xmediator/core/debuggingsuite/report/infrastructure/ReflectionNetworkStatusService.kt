package com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure

import com.drabenex.xmediator.core.infrastructure.providers.AdapterVersionsProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.PartnerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import kotlinx.coroutines.withContext

private const val NOT_AVAILABLE = "N/D"

/**
 * A partner of the last initialization is integrated when its network class can be loaded.
 */
internal class ReflectionNetworkStatusService(
    private val partnerRepository: PartnerRepository,
    private val adaptersVersionProvider: AdapterVersionsProvider,
    private val coroutineDispatchers: CoroutineDispatchers
) : NetworkStatusService {

    override suspend fun getNetworksStatus(): List<NetworkStatus> = withContext(coroutineDispatchers.io) {
        val adapterVersions = adaptersVersionProvider.getAdapterVersions()
        partnerRepository.get().map { partner ->
            if (isClassAvailable(partner.classname)) {
                NetworkStatus.Successful(
                    id = partner.id,
                    partnerName = partner.name,
                    sdkVersion = NOT_AVAILABLE,
                    adapterVersion = adapterVersions[partner.name] ?: NOT_AVAILABLE
                )
            } else {
                NetworkStatus.MissingAdapter(id = partner.id, partnerName = partner.name)
            }
        }
    }

    private fun isClassAvailable(className: String): Boolean =
        try {
            Class.forName(className, false, javaClass.classLoader)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
}
