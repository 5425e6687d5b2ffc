/*
 * Wraps any receiver as an Either: an Error holding it, or a Success holding it.
 */
package com.drabenex.xmediator.core.domain.core

fun <E, S> E.error(): Either<E, S> = Either.Error(this)

fun <E, S> S.success(): Either<E, S> = Either.Success(this)
