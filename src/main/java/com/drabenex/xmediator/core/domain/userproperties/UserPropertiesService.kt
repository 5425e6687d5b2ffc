/*
 * Holds the user properties last set by the app, starting from a default UserProperties(). Each
 * update logs the new set and swaps it in whole, and readers get the latest one.
 */
package com.drabenex.xmediator.core.domain.userproperties

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * Keeps the user properties the app last set; each update replaces them all.
 */
internal class UserPropertiesService {

    /**
     * Volatile and replaced as a whole, so a reader sees either the old set or the new one.
     */
    @Volatile
    private var userProperties: UserProperties = UserProperties()

    fun update(userProperties: UserProperties) {
        XMediatorLogger.info(Category.init) { "User properties: $userProperties" }
        this.userProperties = userProperties
    }

    fun getAllProperties(): UserProperties = userProperties
}
