package com.drabenex.xmediator.core.api.listeners

/**
 * Called when the user of a rewarded ad has earned the reward.
 */
interface RewardListener {
    fun onEarnedReward()
}
