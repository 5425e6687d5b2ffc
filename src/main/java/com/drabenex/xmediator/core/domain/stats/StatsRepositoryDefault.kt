/*
 * Counts requests per session and per placement, and fills per ad type. It also keeps two bounded
 * windows, one of round-trip latencies and one of waterfall results. getAdStats derives the last
 * and average values from these and merges in device properties. The counters and windows are
 * shared state guarded by the instance lock. Their bound comes from whatever statsParams was last
 * set.
 */
package com.drabenex.xmediator.core.domain.stats

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.entities.ErrorReport
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the counts and latest results in memory for the session. Device properties are added to
 * the stats only after initialize(application): the fixed ones are read once, in the background,
 * and the changing ones (connection, memory, lifecycle, the kept crash and ANR reports) on every
 * read.
 */
internal class StatsRepositoryDefault(
    private val coroutineScope: CoroutineScope,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val errorsRepository: FileErrorReportsRepository,
) : StatsRepository {

    /**
     * maxWaterfallResults bounds both windows. It takes effect only on the next add, so lowering
     * it does not trim entries already kept.
     */
    private var statsParams = StatsParams()
    /**
     * Counts every request of the session across all placements and is never reset.
     */
    private var sessionRequestCount = 0
    /**
     * Keyed by placement id; a missing placement reads as 0.
     */
    private val placementRequestCounts = mutableMapOf<String, Int>()
    /**
     * Oldest first, trimmed to maxWaterfallResults on every add.
     */
    private val roundTripLatencies = ArrayDeque<Long>()
    /**
     * Holds the results of all placements in arrival order; the bound applies per placement, not
     * to the whole queue.
     */
    private val waterfallResults = ArrayDeque<StatsWaterfallResult>()
    /**
     * Keyed by the result's adType string, while getAdStats looks it up by adType.value, so the
     * two must use the same strings.
     */
    private val adTypeFillCounts = mutableMapOf<String, Int>()

    /**
     * Written by initialize without the lock and read by getAdStats, hence volatile. While it is
     * null, no device properties are added.
     */
    @Volatile
    private var application: Application? = null

    /**
     * Stays empty until the background read finishes, so early reads get only the changing
     * properties. The map is swapped whole, never mutated.
     */
    @Volatile
    private var fixedDeviceProperties: Map<String, Any> = emptyMap()

    /**
     * Must run before device properties can appear in the stats. It is not synchronized and relies
     * on the two volatile fields.
     */
    fun initialize(application: Application) {
        this.application = application
        // The fixed properties are read on the io dispatcher, so the caller is not blocked.
        coroutineScope.launch(coroutineDispatchers.io) {
            fixedDeviceProperties = readFixedDeviceProperties(application)
        }
    }

    /**
     * Every method that touches the counters or windows is synchronized on this instance, so
     * updates and reads never interleave.
     */
    @Synchronized
    override fun updateStatsParams(statsParams: StatsParams) {
        this.statsParams = statsParams
    }

    @Synchronized
    override fun incrementRequestCount(placementId: String) {
        sessionRequestCount++
        placementRequestCounts[placementId] = (placementRequestCounts[placementId] ?: 0) + 1
    }

    @Synchronized
    override fun addRequestRoundTripLatency(latency: Long) {
        roundTripLatencies.addLast(latency)
        // With a maximum of 3, latencies [10, 20, 30] plus 40 become [20, 30, 40]. With a maximum
        // of 0, the window stays empty.
        while (roundTripLatencies.size > statsParams.maxWaterfallResults) roundTripLatencies.removeFirst()
    }

    @Synchronized
    override fun addWaterfallResult(result: StatsWaterfallResult) {
        // Every added result counts as a fill of its ad type.
        adTypeFillCounts[result.adType] = (adTypeFillCounts[result.adType] ?: 0) + 1
        waterfallResults.addLast(result)
        // The latest results of each placement are kept, so the oldest of this placement goes.
        val placementResults = waterfallResults.filter { it.placementId == result.placementId }
        // With a maximum of 2, a window holding A1, B1, A2 plus a new A3 filters to [A1, A2, A3],
        // so A1 is removed. At most one entry goes per call.
        if (placementResults.size > statsParams.maxWaterfallResults) waterfallResults.remove(placementResults.first())
    }

    @Synchronized
    override fun getAdStats(placementId: String, adType: AdType): Map<String, Any> {
        // Counts default to 0 for an unseen placement or ad type, so these three keys are always
        // present.
        val stats = mutableMapOf<String, Any>(
            AdStatsKeys.SESSION_REQUEST_COUNT to sessionRequestCount,
            AdStatsKeys.PLACEMENT_REQUEST_COUNT to (placementRequestCounts[placementId] ?: 0),
            AdStatsKeys.AD_TYPE_FILL_COUNT to (adTypeFillCounts[adType.value] ?: 0),
        )
        // The average key is left out while no latency has been added, rather than sending the NaN
        // that an empty average gives.
        if (roundTripLatencies.isNotEmpty()) {
            stats[AdStatsKeys.AVERAGE_REQUEST_ROUND_TRIP_LATENCY] = roundTripLatencies.average()
        }
        val placementResults = waterfallResults.filter { it.placementId == placementId }
        // The last and average keys appear only once this placement has at least one kept result.
        placementResults.lastOrNull()?.let { last ->
            stats[AdStatsKeys.LAST_NETWORK] = last.networkName
            // A null eCPM omits the last eCPM key instead of sending null.
            last.ecpm?.let { stats[AdStatsKeys.LAST_ECPM] = it }
            stats[AdStatsKeys.LAST_LATENCY] = last.latency
            // The average covers only results that have an eCPM. For example, eCPMs 1.0, null and
            // 3.0 average to 2.0; if every eCPM is null, the key is omitted.
            placementResults.mapNotNull { it.ecpm }.takeIf { it.isNotEmpty() }?.let {
                stats[AdStatsKeys.AVERAGE_ECPM] = it.average()
            }
            // Averaged over all kept results of the placement, which is non-empty here because a
            // last result exists.
            stats[AdStatsKeys.AVERAGE_LATENCY] = placementResults.map { it.latency }.average()
        }
        // Device properties are added after the stats, so a same-named key overwrites a stat.
        // Changing properties overwrite fixed ones on the same key. They are read while the lock
        // is held.
        application?.let { stats += fixedDeviceProperties + readChangingDeviceProperties(it) }
        return stats
    }

    private fun readFixedDeviceProperties(context: Context): Map<String, Any> {
        val properties = mutableMapOf<Key, Any?>(
            Key.HARDWARE_DEVICE to Build.DEVICE,
            Key.HARDWARE_MANUFACTURER to Build.MANUFACTURER,
            Key.HARDWARE_MODEL to Build.MODEL,
            Key.HARDWARE_PRODUCT to Build.PRODUCT,
            Key.HARDWARE_BRAND to Build.BRAND,
            Key.HARDWARE_DISPLAY to Build.DISPLAY,
            Key.HARDWARE_BOARD to Build.BOARD,
            Key.HARDWARE_TYPE to Build.TYPE,
            Key.HARDWARE_TAGS to Build.TAGS,
            Key.HARDWARE_HOST to Build.HOST,
            Key.HARDWARE_HWD to Build.HARDWARE,
            Key.HARDWARE_DENSITY_DPI to context.resources.displayMetrics.densityDpi,
            Key.HARDWARE_PIXELS_HEIGHT to context.resources.displayMetrics.heightPixels,
            Key.HARDWARE_PIXELS_WIDTH to context.resources.displayMetrics.widthPixels,
            Key.SOFTWARE_OS_VERSION to Build.VERSION.SDK_INT,
            Key.SOFTWARE_OS_VERSION_INCREMENTAL to Build.VERSION.INCREMENTAL,
            Key.SOFTWARE_OS_VERSION_RELEASE to Build.VERSION.RELEASE,
            Key.SOFTWARE_OS_VERSION_CODENAME to Build.VERSION.CODENAME,
            Key.SOFTWARE_USER_AGENT to System.getProperty("http.agent"),
            Key.SOFTWARE_COUNTRY to Locale.getDefault().country,
            Key.SOFTWARE_LANGUAGE to Locale.getDefault().language,
            Key.MEMORY_APP_MAX to Runtime.getRuntime().maxMemory(),
        )
        // The security patch and preview SDK level are read only from API 23 (M) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            properties[Key.SOFTWARE_OS_VERSION_SECURITY_PATCH] = Build.VERSION.SECURITY_PATCH
            properties[Key.SOFTWARE_OS_VERSION_PREVIEW_SDK_INT] = Build.VERSION.PREVIEW_SDK_INT
        }
        // Null values, for example an unset http.agent property, are dropped here.
        return properties.toKeyMap()
    }

    /**
     * The memory and network groups are each wrapped in runCatching, so a failing system service
     * leaves out only that group's keys.
     */
    private fun readChangingDeviceProperties(context: Context): Map<String, Any> {
        val properties = mutableMapOf<Key, Any?>()
        runCatching {
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            properties[Key.MEMORY_TOTAL] = memoryInfo.totalMem
            properties[Key.MEMORY_FREE] = memoryInfo.availMem
            properties[Key.MEMORY_THRESHOLD] = memoryInfo.threshold
            // Guarded against a zero total. For example, 2 GB available of 8 GB gives 25.0.
            if (memoryInfo.totalMem > 0) properties[Key.MEMORY_FREE_PERCENTAGE] = 100.0 * memoryInfo.availMem / memoryInfo.totalMem
        }
        Runtime.getRuntime().run {
            properties[Key.MEMORY_APP_USAGE] = totalMemory() - freeMemory()
            // Free share of the app heap limit is max minus used. With max 512, total 200 and free
            // 50, usage is 150 and the percentage is 100 × 362 / 512, about 70.7.
            properties[Key.MEMORY_APP_FREE_PERCENTAGE] = 100.0 * (maxMemory() - totalMemory() + freeMemory()) / maxMemory()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching {
                // getMemoryStat returns the platform's values as strings. Any stat it returns null
                // for is dropped later.
                val memoryInfo = Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }
                properties[Key.MEMORY_HEAP_JAVA_USAGE] = memoryInfo.getMemoryStat("summary.java-heap")
                properties[Key.MEMORY_HEAP_CODE_USAGE] = memoryInfo.getMemoryStat("summary.code")
                properties[Key.MEMORY_HEAP_NATIVE_USAGE] = memoryInfo.getMemoryStat("summary.native-heap")
                properties[Key.MEMORY_HEAP_SYSTEM_USAGE] = memoryInfo.getMemoryStat("summary.system")
                properties[Key.MEMORY_HEAP_OTHER_USAGE] = memoryInfo.getMemoryStat("summary.private-other")
                properties[Key.MEMORY_HEAP_GRAPHIC_USAGE] = memoryInfo.getMemoryStat("summary.graphics")
                properties[Key.MEMORY_HEAP_STACK_USAGE] = memoryInfo.getMemoryStat("summary.stack")
            }
        }
        // Reading the network needs the ACCESS_NETWORK_STATE permission; without it these are left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // When no capabilities are returned, the type is reported as none and both
                // bandwidth values are null, so they are dropped.
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                properties[Key.CONNECTION_TYPE] = when {
                    capabilities == null -> "none"
                    // The first matching transport wins, checked in order: wifi, then cellular,
                    // then ethernet.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
                properties[Key.UPSTREAM] = capabilities?.linkUpstreamBandwidthKbps
                properties[Key.DOWNSTREAM] = capabilities?.linkDownstreamBandwidthKbps
            }
        }
        // Any orientation other than landscape or portrait maps to undefined.
        properties[Key.HARDWARE_ORIENTATION] = when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> "landscape"
            Configuration.ORIENTATION_PORTRAIT -> "portrait"
            else -> "undefined"
        }
        // getMyMemoryState fills in this process's importance. Lower values mean more foreground,
        // so anything at or below IMPORTANCE_VISIBLE counts as visible.
        val processInfo = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        properties[Key.LIFECYCLE_STATUS] = processInfo.importance
        properties[Key.LIFECYCLE_APP_VISIBILITY] =
            if (processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) "visible" else "hidden"
        // The saved reports are read on every getAdStats call, so the crash and ANR totals include
        // reports kept from earlier runs.
        val reports = errorsRepository.getAll()
        properties[Key.TOTAL_CRASH] = reports.count { it.type == ErrorReport.Type.CRASH }
        properties[Key.TOTAL_ANR] = reports.count { it.type == ErrorReport.Type.ANR }
        return properties.toKeyMap()
    }

    /**
     * Turns each Key into its string form with key() and drops entries whose value is null.
     */
    private fun Map<Key, Any?>.toKeyMap(): Map<String, Any> =
        entries.mapNotNull { (property, value) -> value?.let { key(property) to it } }.toMap()
}
