/*
 * Maps the SDK's log levels onto the android.util.Log priorities that Log.println takes.
 */
package com.drabenex.xmediator.core.utils.logging

import android.util.Log

enum class Level(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARNING(Log.WARN),
    ERROR(Log.ERROR)
}
