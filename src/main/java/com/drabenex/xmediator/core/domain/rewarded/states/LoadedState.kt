package com.drabenex.xmediator.core.domain.rewarded.states

import com.drabenex.xmediator.core.domain.StateMachine

/**
 * Loaded and not shown yet: the only state in which an ad is ready.
 */
internal object LoadedState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction): StateMachine.BaseState<FullscreenAction>? =
        when (action) {
            FullscreenAction.Show -> ShowingState
            FullscreenAction.Destroy -> DestroyedState
            else -> null
        }
}
