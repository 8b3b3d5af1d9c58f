package jp.cybevo.douga

import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

/**
 * Rounds to the nearest frame and steps one frame. At 30 fps, 1000 ms is frame 30, so forward
 * gives 1033 ms and backward gives 967 ms. A null, non-finite or non-positive rate uses 30.
 */
internal fun adjacentFramePositionMs(
    currentPositionMs: Long,
    frameRate: Float?,
    forward: Boolean,
): Long {
    val fps = frameRate
        ?.takeIf(Float::isFinite)
        ?.takeIf { value -> value > 0f }
        ?.toDouble()
        ?: 30.0
    val currentFrame = (currentPositionMs.coerceAtLeast(0).toDouble() * fps / 1_000.0).roundToLong()
    val targetFrame = (currentFrame + if (forward) 1L else -1L).coerceAtLeast(0)
    return (targetFrame * 1_000.0 / fps).roundToLong()
}
