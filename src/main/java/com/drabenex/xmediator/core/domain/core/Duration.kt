package com.drabenex.xmediator.core.domain.core

/**
 * A span of time with millisecond precision. It prints as its number of milliseconds.
 */
data class Duration(private val milliseconds: Long) {

    fun inMilliseconds(): Long = milliseconds

    override fun toString(): String = milliseconds.toString()

    companion object {
        val ZERO = Duration(0)

        fun fromMilliseconds(milliseconds: Long): Duration = Duration(milliseconds)
    }
}
