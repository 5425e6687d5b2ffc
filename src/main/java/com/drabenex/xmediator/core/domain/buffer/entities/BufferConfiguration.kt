package com.drabenex.xmediator.core.domain.buffer.entities

/**
 * The buffer configuration of the init answer: the placements to keep one ad loaded for.
 */
internal data class BufferConfiguration(
    val placements: List<Placement>,
)
