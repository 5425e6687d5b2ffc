package com.drabenex.xmediator.core.utils.logging

import android.util.Log

/**
 * Writes the SDK's log lines to logcat under one tag, each prefixed with its category. The message
 * lambda runs only when the line is written.
 */
object XMediatorLogger {

    const val TAG = "XMediator"

    fun debug(category: Category, message: () -> String) = log(Level.DEBUG, category, message)

    fun info(category: Category, message: () -> String) = log(Level.INFO, category, message)

    fun warning(category: Category, message: () -> String) = log(Level.WARNING, category, message)

    fun error(category: Category, message: () -> String) = log(Level.ERROR, category, message)

    fun log(level: Level, category: Category, message: () -> String) {
        Log.println(level.priority, TAG, "[${category.name}] ${message()}")
    }
}
