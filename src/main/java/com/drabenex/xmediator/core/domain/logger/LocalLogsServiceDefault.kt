package com.drabenex.xmediator.core.domain.logger

import android.content.Context
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * The flag is kept in the SDK's preferences, so it holds from the start of the next launch too.
 */
internal class LocalLogsServiceDefault(private val context: Context) : LocalLogsService {

    private val preferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    override fun update(enabled: Boolean) {
        XMediatorLogger.debug(Category.init) { "Local logs enabled: $enabled" }
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "com_drabenex_xmediator_local_logs"
        const val KEY_ENABLED = "enabled"
    }
}
