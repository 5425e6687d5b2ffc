/*
 * Runs the SDK start-up on the main dispatcher. initialize first checks that this initializer
 * belongs to the caller's activity and starts the crash, ANR and gesture trackers. In one
 * coroutine it then posts the request, writes the answer through store, starts every network
 * through initializeNetworks and reports. The SupervisorJob of the shared scope stops a failing
 * network coroutine from cancelling its siblings or the init coroutine. initCallback runs only
 * after every network coroutine has joined, and the buffer starts after it.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.buffer.AdBufferService
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.consent.addConsentInformation
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.logger.LocalLogsService
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.action.SendErrors
import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Initializes the SDK for one activity and one pair of test and verbose flags: posts the init
 * request, stores the answer, initializes every partner network of it and reports on the main
 * thread, once per network to mediationCallback and then once to initCallback. A back end that
 * fails or can't be reached gives an InitResult.Error; nothing is thrown.
 */
class Initializer internal constructor(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val initializationRequestFactory: InitializationRequestFactory,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val initializationRepository: InitializationRepositoryDefault,
    private val application: Application,
    private val activityRef: WeakReference<Activity?>,
    private val timeProvider: TimeProvider,
    private val statsRepository: StatsRepository,
    private val userPropertiesService: UserPropertiesService,
    private val crashHandler: CrashHandler,
    private val anrHandler: AnrHandler,
    private val sendErrorsUseCase: SendErrors,
    private val appLifecycleLogger: AppLifecycleLogger,
    private val consentRepository: ConsentInformationRepository,
    private val bufferService: AdBufferService,
    private val remoteConfigRepository: RemoteConfigRepository,
    private val waterfallCache: WaterfallCache,
    private val xIfaProvider: XIfaProvider,
    private val localLogsService: LocalLogsService,
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val appDetails: AppDetails,
    private val gestureDetector: GestureDetector,
    private val testDeviceSettingsRepository: TestDeviceSettingsRepository,
) {

    /**
     * The main dispatcher makes every callback and log below run on the main thread. SupervisorJob
     * lets each launched coroutine fail on its own.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatchers.main)

    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        // An initializer made for another activity (the built-in one has none) hands over to a
        // new one that carries the caller's activity and flags.
        if (activityRef.get() !== activity) {
            // Nothing below runs on this instance in that case: it starts no trackers and sends no
            // request.
            DIComponent.createInitialize(activity, initSettings.test, initSettings.verbose)
                .initialize(activity, appKey, initSettings, initCallback, mediationCallback)
            return
        }
        appLifecycleLogger.info { "Initializing app key $appKey with $initSettings" }
        // The crash and ANR handlers start before any network call, so they cover the whole
        // initialization.
        crashHandler.start()
        anrHandler.start()
        debuggingSuiteRepository.setAppDetails(appDetails)
        // The detector gets its own weak reference, so it does not keep the activity alive.
        gestureDetector.start(WeakReference(activity))

        coroutineScope.launch {
            // This time is read from the injected clock and is used only for the elapsed time
            // logged on success.
            val startTime = timeProvider.nowInMilliseconds()
            val request = initializationRequestFactory.build(userPropertiesService.getAllProperties(), null)
            val result: Either<HttpError, InitResponse> = try {
                // store runs only for a Success, and before the when below. So the session params,
                // stats and caches are in place before any network initializes or any callback
                // fires. An exception thrown inside store also lands in the catch below and turns
                // into an Error.
                initializationRepository.initialize(request).also { if (it is Either.Success) store(it.value) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so the coroutine ends as cancelled instead of
                // reporting an init failure.
                throw e
            } catch (e: Exception) {
                // Any other exception, from the request or from store, becomes
                // HttpError.Unexpected carrying the exception's text, and reaches initCallback as
                // an InitResult.Error.
                error(HttpError.Unexpected(e.toString()))
            }
            when (result) {
                is Either.Error -> {
                    appLifecycleLogger.error { "Initialization failed: ${result.error}" }
                    // The caller only gets the string form of the HTTP error.
                    val initError = InitResult.Error(result.error.toString())
                    // The debugging suite keeps the InitResult.Error itself, wrapped as an Either
                    // error.
                    debuggingSuiteRepository.setInitializationResult(error(initError))
                    initCallback(initError)
                }

                is Either.Success -> {
                    val response = result.value
                    // The elapsed time is measured on the injected clock. For example, a start of
                    // 1000 and a now of 1350 log 350 ms.
                    appLifecycleLogger.info {
                        "Initialized session ${response.sessionId} in ${timeProvider.nowInMilliseconds() - startTime} ms"
                    }
                    debuggingSuiteRepository.setInitializationResult(success(response))
                    // sendErrorsUseCase is invoked only after a successful answer.
                    sendErrorsUseCase()
                    // This call suspends until every network has reported, so initCallback below
                    // always comes after every mediationCallback.
                    initializeNetworks(response, activity, mediationCallback)
                    initCallback(InitResult.Success)
                    // Buffering starts only when the answer carries a buffer configuration. It
                    // gets the request's test and verbose flags and the same activity.
                    response.bufferConfiguration?.let {
                        bufferService.start(request.test, request.verbose, WeakReference(activity), it)
                    }
                }
            }
        }
    }

    /**
     * The answer is written into the SessionParamsRepositoryDefault object and into the injected
     * repositories, so any later reader sees this session's values.
     */
    private suspend fun store(response: InitResponse) {
        SessionParamsRepositoryDefault.apply {
            sessionId = response.sessionId
            partners = response.partners
            initParams = InitParams(initTimeout = response.initTimeout)
            statsParams = response.stats.params
            clientBidTimeout = response.auctionTimeout
            retryLoadConfiguration = response.retryLoadConfiguration
            // When the answer has no retry configuration, fullscreenAdsRetryConfiguration keeps
            // its earlier value, while retryLoadConfiguration becomes null.
            response.retryLoadConfiguration?.let { fullscreenAdsRetryConfiguration = it }
        }
        statsRepository.updateStatsParams(response.stats.params)
        // The waterfalls kept belong to the previous session.
        waterfallCache.clear()
        // A missing economic area leaves the stored one as it was.
        response.economicArea?.let { consentRepository.updateEconomicArea(it) }
        remoteConfigRepository.save(response.remoteConfig)
        localLogsService.update(response.enableLocalLogs)
        testDeviceSettingsRepository.save(response.isTestDevice)
        // A registered test device is found by its xIFA.
        appLifecycleLogger.debug { "Test device: ${response.isTestDevice}" }
        // The xIFA is read after the test-device flag is saved, and here it is only logged.
        val xIfa = xIfaProvider.getXIfa()
        appLifecycleLogger.debug { "xIFA: $xIfa" }
    }

    /**
     * The networks initialize side by side, each bounded by the answer's init timeout, with the
     * consent put into its params. A network whose class is missing, or whose initialization
     * fails, gives a MediationResult.Failure.
     */
    private suspend fun initializeNetworks(
        response: InitResponse,
        activity: Activity,
        mediationCallback: (MediationResult) -> Unit
    ) {
        // Consent is read once and shared by all partners of this answer.
        val consent = CMPEnrichedConsent(
            consentInformation = consentRepository.get(),
            economicArea = consentRepository.getEconomicArea()
        )
        // One child coroutine is launched per partner, in the answer's order. With no partners,
        // joinAll returns at once and initCallback follows directly.
        response.partners.map { partner ->
            coroutineScope.launch {
                // A class lookup that fails skips initialization and passes its error on as it is.
                // Otherwise initIfRequired returns success at once for a network that says it is
                // already initialized.
                val result: Either<AdapterLoadError, Unit> = when (val wrapper = cachingMediationNetworkWrapperProvider.get(partner.classname)) {
                    is Either.Error -> error(wrapper.error)
                    is Either.Success -> wrapper.value.initIfRequired(
                        partner.toInitPartner().addConsentInformation(consent),
                        application,
                        WeakReference(activity),
                        response.initTimeout
                    )
                }
                // Each partner reports as soon as its own initialization ends, so results arrive
                // in completion order, not in the answer's order.
                mediationCallback(result.toMediationResult(partner))
            }
        }.joinAll()
    }

    /**
     * Only id, name and params are carried over; classname, mode and bidConfig are left out.
     */
    private fun Partner.toInitPartner() = InitPartner(id = id, name = name, params = params)

    /**
     * An Error maps to a Failure holding the error's string form. For example,
     * AdapterLoadError.Timeout gives Failure(name, "Timeout").
     */
    private fun Either<AdapterLoadError, Unit>.toMediationResult(partner: Partner): MediationResult =
        when (this) {
            is Either.Error -> {
                appLifecycleLogger.warning { "${partner.name} (${partner.classname}) failed to initialize: $error" }
                MediationResult.Failure(partner.name, error.toString())
            }

            is Either.Success -> {
                appLifecycleLogger.info { "${partner.name} initialized" }
                MediationResult.Success(partner.name)
            }
        }
}
