/*
 * The actions that drive the fullscreen state machine's transitions.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

internal enum class FullscreenAction {
    Load,
    Fill,
    NoFill,
    RequestFailed,
    Show,
    FailedToShow,
    Dismissed,
    Destroy
}
