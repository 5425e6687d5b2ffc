/*
 * Writes lifecycle log lines under the init category through XMediatorLogger. Each level method
 * only fixes the Level, and the message lambda is passed on without being evaluated.
 */
package com.drabenex.xmediator.core.utils.logging

import com.drabenex.xmediator.core.domain.initialization.utils.init

/**
 * Logs the SDK's lifecycle steps (initialization, consent, user properties).
 */
class AppLifecycleLogger {

    fun log(level: Level = Level.INFO, message: () -> String) = XMediatorLogger.log(level, Category.init, message)

    fun debug(message: () -> String) = log(Level.DEBUG, message)

    fun info(message: () -> String) = log(Level.INFO, message)

    fun warning(message: () -> String) = log(Level.WARNING, message)

    fun error(message: () -> String) = log(Level.ERROR, message)
}
