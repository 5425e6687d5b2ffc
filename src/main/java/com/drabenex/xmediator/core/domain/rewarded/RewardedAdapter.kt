package com.drabenex.xmediator.core.domain.rewarded

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter

/**
 * A fullscreen ad that also reports the reward through rewardListener.
 */
abstract class RewardedAdapter : InterstitialAdapter() {

    var rewardListener: RewardListener? = null
        private set

    fun setRewardListener(listener: RewardListener?) {
        rewardListener = listener
    }
}
