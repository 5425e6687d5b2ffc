/*
 * Prefixes each Google adapter log message with the uuid, partner name and iid of one
 * GoogleLoadParams, then forwards it at the chosen level to XMediatorLogger under the google
 * category. The constructor is private, so instances come only from buildLogger, and each logger
 * carries the context of the load it was built for.
 */
package com.drabenex.xmediator.mediation.google_ads.utils

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.google_ads.GoogleLoadParams

internal class GoogleLogger private constructor(
    private val uuid: String?,
    private val partnerName: String?,
    private val iid: String?,
) {

    companion object {
        fun buildLogger(params: GoogleLoadParams) = GoogleLogger(
            uuid = params.uuid,
            partnerName = params.partnerName,
            iid = params.iid,
        )
    }

    fun debug(message: () -> String) = XMediatorLogger.debug(Category.google) {
        buildLogMessage(message)
    }

    fun info(message: () -> String) = XMediatorLogger.info(Category.google) {
        buildLogMessage(message)
    }

    fun warning(message: () -> String) = XMediatorLogger.warning(Category.google) {
        buildLogMessage(message)
    }

    fun error(message: () -> String) = XMediatorLogger.error(Category.google) {
        buildLogMessage(message)
    }

    /**
     * A null field is skipped together with its brackets and space. For uuid "u1", partnerName "P"
     * and iid "7", the message "hi" becomes "(u1) P (iid:7) hi". The message lambda runs here,
     * inside the block handed to XMediatorLogger.
     */
    private fun buildLogMessage(message: () -> String): String {
        return buildString {
            if (uuid != null) {
                append("(")
                append(uuid)
                append(") ")
            }
            if (partnerName != null) {
                append(partnerName)
                append(" ")
            }
            if (iid != null) {
                append("(iid:")
                append(iid)
                append(") ")
            }
            append(message())
        }
    }
}
