/*
 * Builds and holds the SDK's object graph as one process-wide singleton. initialize stores the
 * Application, app key, client version and HTTP client, and almost every collaborator is then
 * created lazily on first use from those values and shared from then on. createInitialize,
 * createBanner, createInterstitial and createRewarded assemble per-ad use cases (waterfall
 * resolution, bidding, notification) around those shared instances, and tag each ad with one short
 * random id. initialize must run first, because any lazy value that reaches application, appKey,
 * okHttpClient or adaptersVersionProvider throws before then. Toggles read inside a lazy block are
 * fixed at first access, while those read in getters or factory methods are read again on each
 * call.
 */
package com.drabenex.xmediator.core.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.EmbeddableInflaterDefault
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.buffer.AdBufferService
import com.drabenex.xmediator.core.domain.buffer.AdBufferServiceToggleable
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.consent.LocalCMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.core.StandardClockTimeProvider
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.UptimeClockTimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen
import com.drabenex.xmediator.core.domain.fullscreen.ResolveShowableAd
import com.drabenex.xmediator.core.domain.initialization.InitializationRequestFactory
import com.drabenex.xmediator.core.domain.initialization.Initializer
import com.drabenex.xmediator.core.domain.initialization.RemoteConfigRepository
import com.drabenex.xmediator.core.domain.logger.LocalLogsService
import com.drabenex.xmediator.core.domain.logger.LocalLogsServiceDefault
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.tracking.NotificationPayloadFactory
import com.drabenex.xmediator.core.domain.tracking.NotifierRepository
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.actions.AdapterLoader
import com.drabenex.xmediator.core.domain.waterfall.actions.BannerLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.InterstitialLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfall
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallFastFirstImp
import com.drabenex.xmediator.core.domain.waterfall.actions.RewardedLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCacheDefault
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorMessageBuilder
import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.DefaultRulesRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.action.SendErrors
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorReportsApi
import com.drabenex.xmediator.core.infrastructure.prebid.BannerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.BannerServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.RewardedBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.RewardedServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.providers.AdapterVersionsProvider
import com.drabenex.xmediator.core.infrastructure.providers.AppStatusProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.CachingMediationNetworkWrapperProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.XIfaProviderDefault
import com.drabenex.xmediator.core.infrastructure.repositories.CircuitBreakerRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.ConsentInformationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.NotifierRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.PrebidPartnersRepository
import com.drabenex.xmediator.core.infrastructure.repositories.RemoteConfigRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.TestDeviceSettingsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryWithCircuitBreaker
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.short
import com.drabenex.xmediator.core.utils.HeaderInterceptorSupplier
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.ClearSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetTestableNetworks
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.SaveSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.InAppNetworkTestingViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.PartnerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetAppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetNetworksInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure.InMemoryPartnerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure.ReflectionNetworkStatusService
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportContract
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportNotInitialized
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.DebuggingSuiteRepositoryDefault
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.ShakeGestureDetector

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DIComponent {

    /**
     * Backing field for application. It stays null until initialize runs, so the getter below can
     * fail with a readable message instead of a lateinit error.
     */
    private var nullableApplication: Application? = null

    /**
     * Every lazy value that needs a Context reads it through this getter. Touching one of them
     * before initialize throws IllegalStateException. Kotlin's lazy does not cache a failed
     * initializer, so the same value is built again on its next access.
     */
    internal val application: Application
        get() = nullableApplication
            ?: throw IllegalStateException("Application should not be null. Make sure to call XMediator.initialize() before requesting any ads.")

    /**
     * Doubles as the "initialized" flag read by isInitialized. It is also captured into appDetails
     * and the Retrofit header interceptor the first time either of those is built.
     */
    internal lateinit var appKey: String
    /**
     * Optional and passed straight into AppDetails. It is read only once, when appDetails is first
     * built.
     */
    private var clientVersion: String? = null

    /**
     * Only the Retrofit client below uses this, so it must be set before any API-backed value is
     * first built.
     */
    private lateinit var okHttpClient: OkHttpClient

    /**
     * Assigned in initialize. appDetails, networkStatusService and createDebuggerSuitePresenter
     * read it, and before initialize they fail with UninitializedPropertyAccessException.
     */
    private lateinit var adaptersVersionProvider: AdapterVersionsProvider

    /**
     * Read only once, when retrofit is first built. A host change after that point never reaches
     * the API clients.
     */
    private val xMediatorHost: String
        get() = HostSupplier.host

    /**
     * Sets all the inputs the lazy graph depends on. Calling it again only replaces these fields:
     * lazy values that were already built keep the application, key and client they captured the
     * first time.
     */
    fun initialize(
        application: Application,
        appKey: String,
        clientVersion: String?,
        okHttpClient: OkHttpClient
    ) {
        // Must come before statsRepository is touched, because building it goes through
        // errorsRepository, which reads application.filesDir through the getter above.
        nullableApplication = application
        // Once this is set, isInitialized() reports true, even if the steps below it later throw.
        this.appKey = appKey
        this.clientVersion = clientVersion
        this.okHttpClient = okHttpClient

        if (XMediatorToggles.devicePropertiesEnabled) {
            // First access here builds statsRepository and, through it, the file-backed
            // errorsRepository. With the toggle off, that construction is deferred until some
            // other use case first reads statsRepository.
            statsRepository.initialize(application)
        }
        // Always constructed, so the lateinit is always set after initialize. Only the toggle
        // decides whether init() runs and collects adapter versions.
        adaptersVersionProvider = AdapterVersionsProvider(application.applicationContext).apply {
            if (XMediatorToggles.adapterVersionsEnabled) init()
        }
    }

    /**
     * Checks only the lateinit appKey. It does not check the application field or the other
     * inputs.
     */
    fun isInitialized(): Boolean = ::appKey.isInitialized

    // region user properties
    internal val userPropertiesService: UserPropertiesService by lazy { UserPropertiesService() }
    // endregion

    // region consent
    internal val consentRepository: ConsentInformationRepository by lazy {
        // Also handed to the CMP-enriched repository, the Initializer and the debugging suite, so
        // all of them read one consent state.
        ConsentInformationRepositoryDefault(application, AppLifecycleLogger())
    }
    // endregion

    // region cmp-external consent
    private val cmpEnrichedConsentRepository: LocalCMPEnrichedConsentRepository by lazy {
        // Wraps the shared consentRepository. Every GetBidsDefault and every
        // WaterfallRequestFactory receives this single instance.
        LocalCMPEnrichedConsentRepository(
            context = application,
            consentInformationRepository = consentRepository
        )
    }
    // endregion

    // region app details
    private val bundleId: String by lazy { application.packageName }

    /**
     * From API 28 (P) on it uses longVersionCode; on older devices it uses the deprecated int
     * versionCode. Any failure, such as NameNotFoundException from getPackageInfo, yields an empty
     * string instead of an exception.
     */
    internal val appVersion: String by lazy {
        try {
            // Passing 0 as the flags asks for no extra package details. Only the version code is
            // read from the result.
            val packageInfo = application.packageManager.getPackageInfo(bundleId, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("Deprecation")
                packageInfo.versionCode.toString()
            }
        } catch (throwable: Throwable) {
            ""
        }
    }

    /**
     * Built once, so appKey, clientVersion and the adapter version list are frozen at first use.
     * If adapterVersionsEnabled was off, this reads from a provider whose init() was never called.
     */
    private val appDetails: AppDetails by lazy {
        AppDetails(
            appKey = appKey,
            platform = "android",
            sdkVersion = "1.20.1",
            identifier = bundleId,
            version = appVersion,
            clientVersion = clientVersion,
            adapterVersions = adaptersVersionProvider.getAdapterVersions(),
        )
    }
    // endregion

    // region local logs
    internal val localLogsService: LocalLogsService
            by lazy { LocalLogsServiceDefault(application) }
    // endregion

    // region test settings
    private val testDeviceSettingsRepository: TestDeviceSettingsRepository by lazy {
        // Shares the common coroutineDispatchers. It is constructed only when the Initializer
        // first needs it.
        TestDeviceSettingsRepositoryDefault(
            application = application,
            coroutineDispatchers = coroutineDispatchers,
        )
    }
    // endregion

    // region live testing
    private val liveTestingRepository: SelectedNetworkRepository
            by lazy { DataStoreSelectedNetworkRepository(application, coroutineDispatchers) }
    // endregion

    // region coroutine dispatchers
    private val coroutineDispatchers: CoroutineDispatchers by lazy { CoroutineDispatchers() }
    // endregion

    // region stats repository
    private val statsRepository: StatsRepositoryDefault by lazy {
        // The scope combines a SupervisorJob with the main dispatcher. A failing child coroutine
        // therefore does not cancel its siblings or the scope itself.
        StatsRepositoryDefault(
            coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatchers.main),
            coroutineDispatchers = coroutineDispatchers,
            errorsRepository = errorsRepository
        )
    }
    // endregion

    // region time measurements
    internal val standardClockTimeProvider: StandardClockTimeProvider by lazy { StandardClockTimeProvider() }
    /**
     * The other provider the getter below can return. Like the standard one, it is created once
     * and reused.
     */
    private val uptimeClockTimeProvider: UptimeClockTimeProvider by lazy { UptimeClockTimeProvider() }

    /**
     * Read again on every access. Each consumer keeps whichever provider was selected when it was
     * built, so flipping the toggle later affects only objects created afterwards.
     */
    internal val timeMeasurementTimeProvider: TimeProvider
        get() = if (XMediatorToggles.isLatencyFixDisabled) standardClockTimeProvider else uptimeClockTimeProvider
    // endregion

    // region error tracking
    private val errorsRepository: FileErrorReportsRepository by lazy { FileErrorReportsRepository(application.filesDir) }
    /**
     * No dependencies, so it can be built at any time. Only errorReportFactory uses it.
     */
    private val rulesRepository: DefaultRulesRepository by lazy { DefaultRulesRepository() }
    /**
     * Needs the application, so it is built no earlier than the first error report factory.
     */
    private val errorAttributionService: ErrorAttributionService by lazy { ErrorAttributionService(application) }
    /**
     * Stateless helper passed to each SendErrors instance.
     */
    private val errorMessageBuilder: ErrorMessageBuilder by lazy { ErrorMessageBuilder() }
    /**
     * Combines the rules, the attribution service and the package name. The crash handler and the
     * ANR handler both use this factory to turn failures into reports.
     */
    private val errorReportFactory: ErrorReportFactory by lazy {
        ErrorReportFactory(
            rulesRepository = rulesRepository,
            service = errorAttributionService,
            packageName = bundleId
        )
    }

    /**
     * Uses the IO dispatcher with a SupervisorJob. Every SendErrors instance launches on this one
     * scope, and one failed send does not cancel the others.
     */
    private val errorHandlingScope: CoroutineScope by lazy {
        CoroutineScope(coroutineDispatchers.io + SupervisorJob())
    }

    /**
     * Writes into the same errorsRepository that SendErrors reads and statsRepository is built
     * with, so stored reports flow to the sender through that shared file store.
     */
    private val crashHandler: CrashHandler by lazy {
        CrashHandler(context = application, defaultUncaughtExceptionHandler = null, errorReportFactory = errorReportFactory, errorsRepository = errorsRepository)
    }
    /**
     * Shares the report factory and the file repository with crashHandler, so ANR and crash
     * reports are stored the same way.
     */
    private val anrHandler: AnrHandler by lazy { AnrHandler(errorReportFactory = errorReportFactory, errorsRepository = errorsRepository) }
    // endregion

    // region debugging suite
    private val partnerRepository: PartnerRepository = InMemoryPartnerRepository()

    /**
     * Shake detection starts as soon as the detector is first built, which happens when the
     * built-in Initializer or one from createInitialize is constructed.
     */
    private val gestureDetector: GestureDetector by lazy { ShakeGestureDetector(application).apply { enable() } }

    /**
     * Wraps the shared partnerRepository. Every Initializer and the integration report read
     * partner data through this instance.
     */
    private val debuggingSuiteRepository: DebuggingSuiteRepository by lazy {
        DebuggingSuiteRepositoryDefault(partnerRepository = partnerRepository)
    }

    /**
     * Gets its own CoroutineDispatchers instance instead of the shared one. It needs
     * adaptersVersionProvider, so initialize must have run first.
     */
    private val networkStatusService: NetworkStatusService by lazy {
        ReflectionNetworkStatusService(
            partnerRepository = partnerRepository,
            adaptersVersionProvider = adaptersVersionProvider,
            coroutineDispatchers = CoroutineDispatchers()
        )
    }

    /**
     * Exposed internally as a single instance. createLiveTestingViewModel reuses it rather than
     * building a new one.
     */
    internal val getSelectedNetwork: GetSelectedNetwork by lazy {
        GetSelectedNetwork(liveTestingRepository, networkStatusService)
    }
    // endregion

    // region mediation wrappers
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider by lazy {
        // One cache provider for the whole process. Initializers, adapter loaders and bid use
        // cases all receive this same instance.
        CachingMediationNetworkWrapperProviderDefault()
    }
    // endregion

    // region api clients
    private val retrofit: Retrofit by lazy {
        // The Gson converter handles request and response bodies. The OkHttp client from
        // initialize is wrapped so that every request carries the app key. Retrofit rejects a base
        // URL that does not end in "/", so the host must keep that form.
        Retrofit.Builder()
            .baseUrl(xMediatorHost)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                HeaderInterceptorSupplier.addHeaderInterceptor(
                    client = okHttpClient,
                    appKey = appKey
                )
            ).build()
    }

    /**
     * Each API interface below is created from the same Retrofit instance, so they share the host,
     * the converter and the header interceptor.
     */
    private val initializationApi: InitializationApi by lazy {
        retrofit.create(InitializationApi::class.java)
    }

    private val waterfallApi: WaterfallApi by lazy {
        retrofit.create(WaterfallApi::class.java)
    }

    private val notifierApi: NotifierApi by lazy {
        retrofit.create(NotifierApi::class.java)
    }

    /**
     * Only SendErrors uses this client, to upload reports stored by the crash and ANR handlers.
     */
    private val errorReportsApi: ErrorReportsApi by lazy {
        retrofit.create(ErrorReportsApi::class.java)
    }

    /**
     * Public and shared. The device provider, the initialization repository, every Initializer and
     * the integration report all use this one instance.
     */
    val xIfaProvider: XIfaProvider by lazy { XIfaProviderDefault(application) }
    /**
     * Passed only to the initialization repository.
     */
    private val prebidPartnersRepository: PrebidPartnersRepository by lazy { PrebidPartnersRepository() }
    private val initializationRepository: InitializationRepositoryDefault
            by lazy {
                // Combines the initialization API, the advertising id provider and the prebid
                // partner list. The same instance is given to every Initializer, including those
                // from createInitialize.
                InitializationRepositoryDefault(
                    application = application,
                    initializationApi = initializationApi,
                    xIfaProvider = xIfaProvider,
                    coroutineDispatchers = coroutineDispatchers,
                    prebidPartnersRepository = prebidPartnersRepository
                )
            }
    // endregion

    // region circuit breaker
    private val waterfallCache: WaterfallCache by lazy { WaterfallCacheDefault() }
    /**
     * Every Initializer and the waterfallRepository getter read this same instance.
     */
    private val remoteConfigRepository: RemoteConfigRepository by lazy {
        RemoteConfigRepositoryDefault(coroutineDispatchers)
    }
    private val circuitBreakerConfig: CircuitBreakerConfigurationDTO by lazy {
        // Worked values: requestTimeoutMs is 10,000 ms, intervalToOpenCircuitMs is 300,000 ms (5
        // minutes) and delayToHalfOpenCircuitMs is 3,600,000 ms (1 hour). The three count limits
        // are each 3. isEnabled is captured from the toggle on first access only.
        CircuitBreakerConfigurationDTO(
            isEnabled = XMediatorToggles.isCircuitBreakerEnabled,
            requestTimeoutMs = 10 * 1000,

            maxRequestsWhenClosed = 3,
            maxRequestsWhenHalfOpen = 3,

            failureThresholdToOpenCircuit = 3,
            intervalToOpenCircuitMs = 5 * 60 * 1000,
            successThresholdToCloseCircuit = 3,
            delayToHalfOpenCircuitMs = 60 * 60 * 1000
        )
    }

    private val waterfallRepositoryDefault: WaterfallRepository by lazy {
        // The plain repository that calls waterfallApi directly. The circuit breaker wraps this
        // same instance rather than a new one.
        WaterfallRepositoryDefault(api = waterfallApi)
    }
    private val waterfallRepositoryWithCircuitBreaker: WaterfallRepository by lazy {
        // Built once, together with its own CircuitBreakerRepositoryDefault. Every
        // ResolveWaterfall that takes the breaker path therefore shares one wrapper. The config
        // lambda always returns the same lazily built object.
        WaterfallRepositoryWithCircuitBreaker(
            coroutineDispatchers = coroutineDispatchers,
            repository = waterfallRepositoryDefault,
            circuitBreakerConfigurationOverTimeProvider = { circuitBreakerConfig },
            circuitBreakerRepository = CircuitBreakerRepositoryDefault()
        )
    }
    // endregion

    // region waterfall
    private val notifierRepository: NotifierRepository by lazy {
        // Shared by every NotifierService created in createNotifierService.
        NotifierRepositoryDefault(notifierApi)
    }

    /**
     * Shared by the initialization request factory, SendErrors and the waterfall request
     * factories. createNotifierService builds its own DeviceProviderDefault instead.
     */
    private val deviceProvider: DeviceProvider by lazy { DeviceProviderDefault(xIfaProvider) }
    /**
     * Shared by the initialization request factory, SendErrors and each WaterfallRequestFactory.
     */
    private val appStatusProvider: AppStatusProvider by lazy { AppStatusProviderDefault() }

    // The circuit breaker is only used when toggled on and configured remotely
    private val waterfallRepository: WaterfallRepository
        get() =
            if (XMediatorToggles.isCircuitBreakerEnabled && remoteConfigRepository.hasKey("circuit_breaker"))
                /**
                 * The check runs each time a ResolveWaterfall is built. An ad created before the
                 * remote key is present keeps the default repository for its whole life.
                 */
                waterfallRepositoryWithCircuitBreaker
            else waterfallRepositoryDefault

    /**
     * Every Initializer, every Fullscreen and every ResolveShowableAd share this
     * single buffer.
     */
    private val bufferService: AdBufferService by lazy {
        // Built with the application from initialize, even when an ad is created from a different
        // context.
        AdBufferServiceToggleable(
            dispatchers = coroutineDispatchers,
            application = application
        )
    }

    // endregion

    // region initializator
    internal val initializer: Initializer by lazy {
        // Built with test and verbose off and an empty activity reference. createInitialize builds
        // the same graph, but uses the caller's activity and flags.
        Initializer(
            coroutineDispatchers = coroutineDispatchers,
            initializationRequestFactory = InitializationRequestFactory(
                testAdsEnabled = false,
                verboseLoggingEnabled = false,
                appDetails = appDetails,
                deviceProvider = deviceProvider,
                appStatusProvider = appStatusProvider
            ),
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            initializationRepository = initializationRepository,
            application = application,
            activityRef = WeakReference(null),
            timeProvider = timeMeasurementTimeProvider,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            crashHandler = crashHandler,
            anrHandler = anrHandler,
            sendErrorsUseCase = SendErrors(
                coroutineScope = errorHandlingScope,
                errorsRepository = errorsRepository,
                messageBuilder = errorMessageBuilder,
                errorReportsApi = errorReportsApi,
                appDetails = appDetails,
                userPropertiesService = userPropertiesService,
                sessionParamsRepository = SessionParamsRepositoryDefault,
                deviceProvider = deviceProvider,
                appStatusProvider = appStatusProvider,
                testAdsEnabled = false,
                verboseLoggingEnabled = false
            ),
            appLifecycleLogger = AppLifecycleLogger(),
            consentRepository = consentRepository,
            bufferService = bufferService,
            remoteConfigRepository = remoteConfigRepository,
            waterfallCache = waterfallCache,
            xIfaProvider = xIfaProvider,
            localLogsService = localLogsService,
            debuggingSuiteRepository = debuggingSuiteRepository,
            appDetails = appDetails,
            gestureDetector = gestureDetector,
            testDeviceSettingsRepository = testDeviceSettingsRepository,
        )
    }
    // endregion

    // region SDK interface
    fun createInitialize(activity: Activity, test: Boolean, verbose: Boolean): Initializer {
        // Each call returns a new Initializer, but all of them share the singletons above. The
        // application is taken from the activity, not from the stored one.
        return Initializer(
            coroutineDispatchers = coroutineDispatchers,
            initializationRequestFactory = InitializationRequestFactory(
                testAdsEnabled = test,
                verboseLoggingEnabled = verbose,
                appDetails = appDetails,
                deviceProvider = deviceProvider,
                appStatusProvider = appStatusProvider
            ),
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            initializationRepository = initializationRepository,
            application = activity.application,
            activityRef = WeakReference(activity),
            timeProvider = timeMeasurementTimeProvider,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            crashHandler = crashHandler,
            anrHandler = anrHandler,
            sendErrorsUseCase = SendErrors(
                coroutineScope = errorHandlingScope,
                errorsRepository = errorsRepository,
                messageBuilder = errorMessageBuilder,
                errorReportsApi = errorReportsApi,
                appDetails = appDetails,
                userPropertiesService = userPropertiesService,
                sessionParamsRepository = SessionParamsRepositoryDefault,
                deviceProvider = deviceProvider,
                appStatusProvider = appStatusProvider,
                testAdsEnabled = test,
                verboseLoggingEnabled = verbose
            ),
            appLifecycleLogger = AppLifecycleLogger(),
            consentRepository = consentRepository,
            bufferService = bufferService,
            remoteConfigRepository = remoteConfigRepository,
            waterfallCache = waterfallCache,
            xIfaProvider = xIfaProvider,
            localLogsService = localLogsService,
            debuggingSuiteRepository = debuggingSuiteRepository,
            appDetails = appDetails,
            testDeviceSettingsRepository = testDeviceSettingsRepository,
            gestureDetector = gestureDetector,
        )
    }

    /**
     * Builds a Banner whose resolver, bidder, notifier, logger and autorefresh timer all share one
     * uuid, so events from this banner can be matched to each other.
     */
    fun createBanner(
        context: Context,
        placementId: String,
        bannerSize: Banner.Size,
        test: Boolean = false,
        verbose: Boolean = false
    ): Banner {
        // Any Context whose applicationContext is an Application is accepted. Otherwise the call
        // throws IllegalStateException before anything else is built.
        val application = context.applicationContext as? Application
            ?: throw IllegalStateException("XMediator Banner context must be an Activity or Application!")

        // Holds null when the context is not an Activity. Both the adapter loader and the bid use
        // case then receive an empty reference.
        val activityWeakReference: WeakReference<Activity?> = WeakReference(context as? Activity)
        // A new short random id for each call, so two banners for the same placement still have
        // separate ids.
        val uuid = UUID.randomUUID().short()
        val logger = AdTypeLogger(
            adTypeLabel = AdType.BANNER.longName,
            uuid = uuid
        )

        // Created once, then handed both to the waterfall resolver and to the notifier provider
        // below, so both report through the same service.
        val notifierService = createNotifierService(
            placementId = placementId,
            adType = AdType.BANNER,
            uuid = uuid
        )
        // With the backoff toggle on, the Banner receives null. Otherwise it receives the retry
        // configuration currently stored in SessionParamsRepositoryDefault, read when this call
        // runs.
        val retryLoadConfiguration: RetryLoadConfiguration? =
            if (XMediatorToggles.bannerExponentialBackoffDisabled) null else {
                SessionParamsRepositoryDefault.retryLoadConfiguration
            }

        // The inflater and the BannerLoadableFactory get the requested size. The app bidder gets
        // the size from getBannerSize, which may differ. Autorefresh starts as Never, and the
        // timer runs on the main dispatcher under its own SupervisorJob.
        return Banner(
            placementId = placementId,
            uuid = uuid,
            embeddableInflater = EmbeddableInflaterDefault(context.applicationContext, bannerSize),
            resolveWaterfallUseCase = createResolveWaterfall(
                placementId = placementId,
                adType = AdType.BANNER,
                uuid = uuid,
                test = test,
                verbose = verbose,
                application = application,
                activityWeakReference = activityWeakReference,
                bannerSize = bannerSize,
                notifierService = notifierService
            ),
            autorefreshTimer = Timer(
                coroutineContext = SupervisorJob() + coroutineDispatchers.main,
                label = "Autorefresh",
                adId = uuid
            ),
            autorefreshTime = AutorefreshTime.Never,
            bannerLifecycleHandler = BannerLifecycleHandler(),
            coroutineDispatchers = coroutineDispatchers,
            getBidsUseCase = createGetBidsDefault(
                placementId = placementId,
                bidderAdapterFactory = BannerBidderAdapterFactory(getBannerSize(bannerSize)),
                serverBidderAdapterFactory = BannerServerBidderAdapterFactory(),
                application = application,
                activityWeakReference = activityWeakReference,
                uuid = uuid
            ),
            retryLoadConfiguration = retryLoadConfiguration,
            notifierProvider = AdNotifierProvider(
                notifierService = notifierService,
                timeProvider = timeMeasurementTimeProvider,
            ),
            logger = logger
        )
    }

    /**
     * Creates a Fullscreen configured for INTERSTITIAL and wraps it. The same context rules as
     * createFullscreen apply.
     */
    fun createInterstitial(
        context: Context,
        placementId: String,
        test: Boolean = false,
        verbose: Boolean = false
    ): Interstitial {
        return Interstitial(
            createFullscreen(
                adType = AdType.INTERSTITIAL,
                context = context,
                placementId = placementId,
                testMode = test,
                verboseLogging = verbose
            )
        )
    }

    /**
     * Same path as createInterstitial, but with REWARDED, which selects the rewarded loadable and
     * bidder factories further down.
     */
    fun createRewarded(context: Context, placementId: String, test: Boolean = false, verbose: Boolean = false): Rewarded {
        return Rewarded(
            createFullscreen(
                adType = AdType.REWARDED,
                context = context,
                placementId = placementId,
                testMode = test,
                verboseLogging = verbose
            )
        )
    }

    /**
     * Shared body for interstitial and rewarded ads. It creates one uuid, logger and notifier for
     * the ad, then wires the waterfall resolver, the bid use case and the showable-ad resolver
     * around the shared buffer.
     */
    private fun createFullscreen(adType: AdType, context: Context, placementId: String, testMode: Boolean = false, verboseLogging: Boolean = false): Fullscreen {
        // Same check as in createBanner. The error message names the ad type, for example
        // "Interstitial", taken from its longName.
        val application = context.applicationContext as? Application
            ?: throw IllegalStateException("XMediator ${adType.longName} context must be an Activity or Application!")

        // Holds null when the context is not an Activity. The resolveShowableAd below then gets an
        // empty reference too.
        val activityWeakReference: WeakReference<Activity?> = WeakReference(context as? Activity)
        val uuid = UUID.randomUUID().short()
        val logger = AdTypeLogger(
            adTypeLabel = adType.longName,
            uuid = uuid
        )
        val notifierService = createNotifierService(
            placementId = placementId,
            adType = adType,
            uuid = uuid
        )

        // bufferService is passed twice, to Fullscreen and to ResolveShowableAd, so both operate
        // on the one shared buffer. resolveShowableAd receives a fresh WeakReference to the same
        // activity, not the original reference object.
        return Fullscreen(
            uuid = uuid,
            placementId = placementId,
            adType = adType,
            resolveWaterfall = createResolveWaterfall(
                placementId = placementId,
                adType = adType,
                uuid = uuid,
                test = testMode,
                verbose = verboseLogging,
                application = application,
                activityWeakReference = activityWeakReference,
                notifierService = notifierService
            ),
            dispatchers = coroutineDispatchers,
            getBidsDefault = createFullscreenBids(
                placementId = placementId,
                adType = adType,
                application = application,
                activityWeakReference = activityWeakReference,
                uuid = uuid
            ),
            adTypeLogger = logger,
            adNotifierProvider = AdNotifierProvider(
                notifierService = notifierService,
                timeProvider = timeMeasurementTimeProvider,
            ),
            adBufferService = bufferService,

            resolveShowableAd = ResolveShowableAd(
                placementId = placementId,
                adType = adType,
                activityWeakReference = WeakReference(activityWeakReference.get()),
                test = testMode,
                verbose = verboseLogging,
                adBufferService = bufferService,
            )
        )
    }

    /**
     * With the toggle off, the app bidder always gets Phone. For example, a tablet-size banner
     * would be bid as Phone while its view and loader still use the tablet size.
     */
    private fun getBannerSize(bannerSize: Banner.Size) = if (XMediatorToggles.bannerAppBidderSizeEnabled) bannerSize else Banner.Size.Phone

    /**
     * INTERSTITIAL selects the interstitial bidder and server bidder factories. Every other type
     * falls through to the rewarded ones; the shown callers only pass INTERSTITIAL or REWARDED.
     */
    internal fun createFullscreenBids(
        placementId: String,
        adType: AdType,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        uuid: String
    ): GetBidsDefault {
        // Both factory choices test the same condition, so the client-side and server-side bidders
        // always match the same ad type.
        return createGetBidsDefault(
            placementId = placementId,
            bidderAdapterFactory = if (adType == AdType.INTERSTITIAL) InterstitialBidderAdapterFactory() else RewardedBidderAdapterFactory(),
            serverBidderAdapterFactory = if (adType == AdType.INTERSTITIAL) InterstitialServerBidderAdapterFactory() else RewardedServerBidderAdapterFactory(),
            application = application,
            activityWeakReference = activityWeakReference,
            uuid = uuid
        )
    }

    /**
     * Common builder for banner and fullscreen bidding. The caller supplies only the type-specific
     * factories; the caching provider, consent repository, session parameters and time provider
     * are the shared instances.
     */
    private fun createGetBidsDefault(
        placementId: String,
        bidderAdapterFactory: BidderAdapterFactory,
        serverBidderAdapterFactory: ServerBidderAdapterFactory,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        uuid: String
    ): GetBidsDefault {
        // The uuid is passed as adId, which ties bid requests to the same id the notifier and the
        // waterfall resolver use.
        return GetBidsDefault.create(
            placementId = placementId,
            sessionParamsRepository = SessionParamsRepositoryDefault,
            bidderAdapterFactory = bidderAdapterFactory,
            serverBidderAdapterFactory = serverBidderAdapterFactory,
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
            timeMeasurementTimeProvider = timeMeasurementTimeProvider,
            application = application,
            activityWeakReference = activityWeakReference,
            adId = uuid
        )
    }

    /**
     * A new NotifierService for each ad. The payload factory carries the placement, ad type and
     * shared app details. The tracking toggle is read on each call, so ads created after a toggle
     * change pick up the new value.
     */
    internal fun createNotifierService(placementId: String, adType: AdType, uuid: String) = NotifierService(
        notificationPayloadFactory = NotificationPayloadFactory(
            placementId = placementId,
            adType = adType,
            appDetails = appDetails,
            userPropertiesService = userPropertiesService,
            sessionParamsRepository = SessionParamsRepositoryDefault,
            deviceProvider = DeviceProviderDefault(xIfaProvider)

        ),
        notifierRepository = notifierRepository,
        statsRepository = statsRepository,
        trackingEnabled = XMediatorToggles.trackingEnabled,
        adId = uuid
    )

    /**
     * Builds the waterfall request factory and the adapter loader for a single ad, then combines
     * them with the repository chosen at this moment by the waterfallRepository getter.
     */
    internal fun createResolveWaterfall(
        placementId: String,
        adType: AdType,
        uuid: String,
        test: Boolean,
        verbose: Boolean,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        bannerSize: Banner.Size? = null,
        notifierService: NotifierService
    ): ResolveWaterfall {
        // Carries bannerSize, which is null for fullscreen types, together with the shared stats,
        // consent and user-property sources that go into each request.
        val waterfallRequestFactory = WaterfallRequestFactory(
            placementId = placementId,
            adType = adType,
            testMode = test,
            verboseLoggingEnabled = verbose,
            sessionParamsRepository = SessionParamsRepositoryDefault,
            appDetails = appDetails,
            deviceProvider = deviceProvider,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            appStatusProvider = appStatusProvider,
            bannerSize = bannerSize,
            cmpEnrichedConsentRepository = cmpEnrichedConsentRepository
        )

        // The loadable factory is chosen by ad type. The adapter loader gets the caller's
        // application and activity reference, not the stored ones.
        val adapterLoader = AdapterLoader(
            adId = uuid,
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            coroutineDispatchers = coroutineDispatchers,
            application = application,
            activityWeakReference = activityWeakReference,
            loadableFactory = when (adType) {
                // BANNER requires a size. Passing null throws IllegalStateException through
                // error(), before any loader exists.
                AdType.BANNER -> {
                    if (bannerSize == null)
                        error("Banner size should not be null")
                    BannerLoadableFactory(bannerSize)
                }

                // There is no else branch, so adding an AdType value will not compile here until a
                // branch for it is added.
                AdType.INTERSTITIAL -> InterstitialLoadableFactory()
                AdType.REWARDED -> RewardedLoadableFactory()
            },
            timeProvider = timeMeasurementTimeProvider,
        )

        // shouldPopulateExtras is read from the toggle when this call runs. The same
        // notifierService the caller holds is passed in, so both sides report through one service.
        return ResolveWaterfall(
            placementId = placementId,
            waterfallRequestFactory = waterfallRequestFactory,
            repository = waterfallRepository,
            adapterLoader = adapterLoader,
            dispatchers = coroutineDispatchers,
            timeProvider = timeMeasurementTimeProvider,
            statsRepository = statsRepository,
            uuid = uuid,
            notifierService = notifierService,
            shouldPopulateExtras = XMediatorToggles.isPopulateExtrasEnabled,
            adType = adType
        )
    }

    /**
     * Builds the same request factory and adapter loader as createResolveWaterfall, but returns
     * the fast-first-impression resolver, which also receives a notified-eCPM service.
     */
    internal fun createResolveWaterfallFFI(
        placementId: String,
        adType: AdType,
        uuid: String,
        test: Boolean,
        verbose: Boolean,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        bannerSize: Banner.Size? = null,
        notifierService: NotifierService
    ): ResolveWaterfallFastFirstImp {
        // Same request-factory setup as in createResolveWaterfall. A change to one should normally
        // be mirrored in the other.
        val waterfallRequestFactory = WaterfallRequestFactory(
            placementId = placementId,
            adType = adType,
            testMode = test,
            verboseLoggingEnabled = verbose,
            sessionParamsRepository = SessionParamsRepositoryDefault,
            appDetails = appDetails,
            deviceProvider = deviceProvider,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            appStatusProvider = appStatusProvider,
            bannerSize = bannerSize,
            cmpEnrichedConsentRepository = cmpEnrichedConsentRepository
        )

        // Same loader and size rule as above: BANNER without a size throws, and interstitial and
        // rewarded each get their own factory.
        val adapterLoader = AdapterLoader(
            adId = uuid,
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            coroutineDispatchers = coroutineDispatchers,
            application = application,
            activityWeakReference = activityWeakReference,
            loadableFactory = when (adType) {
                AdType.BANNER -> {
                    if (bannerSize == null)
                        error("Banner size should not be null")
                    BannerLoadableFactory(bannerSize)
                }

                AdType.INTERSTITIAL -> InterstitialLoadableFactory()
                AdType.REWARDED -> RewardedLoadableFactory()
            },
            timeProvider = timeMeasurementTimeProvider,
        )

        // notifiedEcpmService comes from the DIComponent in the com.weldedor package, a different
        // object from this one.
        return ResolveWaterfallFastFirstImp(
            placementId = placementId,
            waterfallRequestFactory = waterfallRequestFactory,
            waterfallRepository = waterfallRepository,
            adapterLoader = adapterLoader,
            coroutineDispatchers = coroutineDispatchers,
            timeProvider = timeMeasurementTimeProvider,
            statsRepository = statsRepository,
            uuid = uuid,
            notifierService = notifierService,
            populateExtras = XMediatorToggles.isPopulateExtrasEnabled,
            adType = adType,
            notifiedEcpmService = com.weldedor.android.xmediator.core.di.DIComponent.notifiedEcpmService
        )
    }

    /**
     * Returns the not-initialized presenter when appKey is unset. This check keeps the report path
     * from reaching the application getter or the lateinit version provider too early.
     */
    internal fun createDebuggerSuitePresenter(): IntegrationReportContract {
        return if (!isInitialized()) {
            IntegrationReportNotInitialized()
        } else {
            // Builds a new ReflectionNetworkStatusService instead of reusing networkStatusService.
            // It still shares partnerRepository and adaptersVersionProvider with the rest of the
            // suite.
            IntegrationReportViewModel(
                getAppInfo = GetAppInfo(
                    application = application.applicationContext,
                    debuggingSuiteRepository = debuggingSuiteRepository,
                    xIfaProvider = xIfaProvider,
                    consentRepository = consentRepository
                ),
                getNetworksInfo = GetNetworksInfo(
                    debuggingSuiteRepository = debuggingSuiteRepository,
                    networkStatusService = ReflectionNetworkStatusService(
                        partnerRepository = partnerRepository,
                        adaptersVersionProvider = adaptersVersionProvider,
                        coroutineDispatchers = CoroutineDispatchers()
                    )
                )
            )
        }
    }

    /**
     * Has no isInitialized guard. Building it reaches liveTestingRepository and
     * networkStatusService, which need the application and adaptersVersionProvider, so calling it
     * before initialize throws. The save, clear and get actions all go through one shared
     * repository.
     */
    internal fun createLiveTestingViewModel(): InAppNetworkTestingViewModel {
        return InAppNetworkTestingViewModel(
            getTestableNetworks = GetTestableNetworks(networkStatusService),
            getSelectedNetwork = getSelectedNetwork,
            saveSelectedNetwork = SaveSelectedNetwork(liveTestingRepository),
            clearSelectedNetwork = ClearSelectedNetwork(liveTestingRepository)
        )
    }
    // endregion
}
