package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * Gives the network of a class name, built once and kept for the process. A class that is missing
 * or is no MediationNetwork gives InvalidConfiguration.
 */
internal interface CachingMediationNetworkWrapperProvider {
    fun get(classname: String): Either<AdapterLoadError, MediationNetworkWrapper>
}
