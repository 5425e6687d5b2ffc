package com.drabenex.xmediator.core.domain.rewarded.states

import com.drabenex.xmediator.core.domain.StateMachine

/**
 * The life of one fullscreen ad: Idle -> Loading -> Loaded -> Showing -> Used, with Destroyed
 * reachable from every state. A failed load goes back to Idle, so the ad can be loaded again.
 * Rejected loads are reported through onLoadAlreadyUsed; a rejected show through onShowLoading
 * while loading, onShowNotRequested before a load or after a failed one, and onShowAlreadyUsed
 * once the ad was shown or destroyed. Other rejected actions are ignored.
 */
internal class FullscreenStateMachine(
    private val onLoadAlreadyUsed: () -> Unit,
    private val onShowAlreadyUsed: () -> Unit,
    private val onShowNotRequested: () -> Unit,
    private val onShowLoading: () -> Unit,
) {
    val stateMachine = StateMachine<FullscreenAction>(IdleState) { state, action ->
        when (action) {
            FullscreenAction.Load -> onLoadAlreadyUsed()
            FullscreenAction.Show -> when (state) {
                IdleState -> onShowNotRequested()
                LoadingState -> onShowLoading()
                else -> onShowAlreadyUsed()
            }

            else -> Unit
        }
    }

    val state: StateMachine.BaseState<FullscreenAction> get() = stateMachine.state
}

internal object IdleState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction): StateMachine.BaseState<FullscreenAction>? =
        when (action) {
            FullscreenAction.Load -> LoadingState
            FullscreenAction.Destroy -> DestroyedState
            else -> null
        }
}

internal object LoadingState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction): StateMachine.BaseState<FullscreenAction>? =
        when (action) {
            FullscreenAction.Fill -> LoadedState
            FullscreenAction.NoFill, FullscreenAction.RequestFailed -> IdleState
            FullscreenAction.Destroy -> DestroyedState
            else -> null
        }
}

internal object ShowingState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction): StateMachine.BaseState<FullscreenAction>? =
        when (action) {
            FullscreenAction.FailedToShow, FullscreenAction.Dismissed -> UsedState
            FullscreenAction.Destroy -> DestroyedState
            else -> null
        }
}

internal object UsedState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction): StateMachine.BaseState<FullscreenAction>? =
        when (action) {
            FullscreenAction.Destroy -> DestroyedState
            else -> null
        }
}

internal object DestroyedState : StateMachine.BaseState<FullscreenAction> {
    override fun transition(action: FullscreenAction): StateMachine.BaseState<FullscreenAction>? = null
}
