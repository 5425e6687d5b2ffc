package com.drabenex.xmediator.core.utils

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Turns a callback API into a suspend call: action is started with a callback, and the first value
 * given to that callback is returned. Later values are ignored.
 */
internal suspend fun <T> wrapCallback(
    context: CoroutineContext,
    action: (callback: (T) -> Unit) -> Unit
): T = withContext(context) {
    suspendCancellableCoroutine { continuation ->
        action { result ->
            if (continuation.isActive) continuation.resume(result)
        }
    }
}
