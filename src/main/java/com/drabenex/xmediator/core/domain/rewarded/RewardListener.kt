package com.drabenex.xmediator.core.domain.rewarded

/**
 * Set by the SDK on a rewarded adapter; the adapter calls it when its network grants the reward.
 */
interface RewardListener {
    fun onEarnReward()
}
