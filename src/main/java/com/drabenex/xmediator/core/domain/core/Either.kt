package com.drabenex.xmediator.core.domain.core

/**
 * The result of an operation: an Error with its error, or a Success with its value.
 */
sealed class Either<out E, out S> {
    data class Error<out E, out S>(val error: E) : Either<E, S>()
    data class Success<out E, out S>(val value: S) : Either<E, S>()
}

fun <E, S> error(error: E): Either<E, S> = Either.Error(error)

fun <E, S> success(value: S): Either<E, S> = Either.Success(value)

/**
 * The value of a Success, or null for an Error.
 */
fun <E, S> Either<E, S>.getValue(): S? = (this as? Either.Success<E, S>)?.value
