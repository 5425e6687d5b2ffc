/*
 * Stores whether this device is a test device as one Boolean in a private SharedPreferences file,
 * written from a coroutine on the IO dispatcher.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import kotlinx.coroutines.withContext

/**
 * The flag is kept in the SDK's preferences, written on the IO dispatcher.
 */
internal class TestDeviceSettingsRepositoryDefault(
    private val application: Application,
    private val coroutineDispatchers: CoroutineDispatchers,
) : TestDeviceSettingsRepository {

    /**
     * The file is opened on first use, so building the repository touches no storage. MODE_PRIVATE
     * keeps it readable only by this app.
     */
    private val preferences by lazy {
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * apply() queues the disk write and returns at once, so the call can finish before the value
     * is on disk.
     */
    override suspend fun save(isTestDevice: Boolean) = withContext(coroutineDispatchers.io) {
        preferences.edit().putBoolean(KEY_IS_TEST_DEVICE, isTestDevice).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "com_drabenex_xmediator_test_device"
        const val KEY_IS_TEST_DEVICE = "is_test_device"
    }
}
