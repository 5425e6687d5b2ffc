package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * The network class is looked up by name and built through its no-argument constructor. Only a
 * network that was built is kept, so a missing class is looked up again on the next call.
 */
internal class CachingMediationNetworkWrapperProviderDefault : CachingMediationNetworkWrapperProvider {

    private val wrappers = mutableMapOf<String, MediationNetworkWrapper>()

    @Synchronized
    override fun get(classname: String): Either<AdapterLoadError, MediationNetworkWrapper> {
        wrappers[classname]?.let { return success(it) }
        return try {
            val network = Class.forName(classname).getDeclaredConstructor()
                .apply { isAccessible = true }
                .newInstance() as MediationNetwork
            MediationNetworkWrapper(network).also { wrappers[classname] = it }.let { success(it) }
        } catch (e: Throwable) {
            XMediatorLogger.debug(Category.mediation) { "Network class $classname not available: $e" }
            error(AdapterLoadError.InvalidConfiguration)
        }
    }
}
