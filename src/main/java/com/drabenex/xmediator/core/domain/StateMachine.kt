package com.drabenex.xmediator.core.domain

/**
 * Holds the current state. The caller asks the state for its transition, stores the new state
 * when there is one and otherwise reports the rejected action through onInvalidTransition.
 */
internal class StateMachine<A>(
    initialState: BaseState<A>,
    private val invalidTransitionHandler: (BaseState<A>, A) -> Unit,
) {
    var state: BaseState<A> = initialState

    fun onInvalidTransition(state: BaseState<A>, action: A) = invalidTransitionHandler(state, action)

    interface BaseState<A> {
        /**
         * The state that follows this one after action, or null when the action is not allowed
         * here.
         */
        fun transition(action: A): BaseState<A>?
    }
}
