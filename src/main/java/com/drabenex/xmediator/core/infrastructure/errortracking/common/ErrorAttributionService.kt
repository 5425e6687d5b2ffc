package com.drabenex.xmediator.core.infrastructure.errortracking.common

import android.app.Application
import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.AttributionRule

/**
 * Decides whom an error belongs to from its stack. The innermost frame that is either the app's
 * own code or code named by a rule decides: the app's code attributes the error to no one, a
 * rule's code to the rule's owner. Frames of neither (the platform, other libraries) are skipped.
 * Where both match, the longer package wins.
 */
internal class ErrorAttributionService(application: Application) {

    /**
     * The app's code may live outside its package name (an applicationId suffix, for one): the
     * package of the app's own Application class counts as the app's too.
     */
    private val appCodePackages: List<String> = listOfNotNull(
        application.packageName,
        application.javaClass.takeIf { it != Application::class.java }?.`package`?.name
    )

    /**
     * The throwable's causes are read from the root cause outwards, since the root cause is where
     * the error started. Returns the owner, or null when the error is not attributed.
     */
    fun attribute(throwable: Throwable, rules: List<AttributionRule>, packageName: String): String? {
        val chain = generateSequence(throwable) { it.cause?.takeIf { cause -> cause !== it } }
            .take(MAX_CAUSES)
            .toList()
            .asReversed()
        for (cause in chain) {
            val decision = decide(cause.stackTrace, rules, packageName) ?: continue
            return decision.owner
        }
        return null
    }

    fun attribute(frames: Array<StackTraceElement>, rules: List<AttributionRule>, packageName: String): String? =
        decide(frames, rules, packageName)?.owner

    /**
     * null when no frame decides; a Decision with a null owner when the app's code does.
     */
    private fun decide(frames: Array<StackTraceElement>, rules: List<AttributionRule>, packageName: String): Decision? {
        val appPrefixes = (appCodePackages + packageName).map { "$it." }
        for (frame in frames) {
            val className = frame.className
            val rule = rules.filter { className.startsWith(it.packagePrefix) }.maxByOrNull { it.packagePrefix.length }
            val appPrefix = appPrefixes.filter { className.startsWith(it) }.maxByOrNull { it.length }
            when {
                rule == null && appPrefix == null -> continue
                rule == null -> return Decision(null)
                appPrefix != null && appPrefix.length > rule.packagePrefix.length -> return Decision(null)
                else -> return Decision(rule.owner)
            }
        }
        return null
    }

    private class Decision(val owner: String?)

    private companion object {
        const val MAX_CAUSES = 20
    }
}
