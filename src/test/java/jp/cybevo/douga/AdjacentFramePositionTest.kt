/*
 * Checks adjacentFramePositionMs: one frame forward or back from the nearest frame, 30 fps for a
 * missing or invalid rate, and no result below zero.
 */
package jp.cybevo.douga

import org.junit.Assert.assertEquals
import org.junit.Test

class AdjacentFramePositionTest {
    @Test
    fun stepsOneFrameFromTheNearestFrame() {
        assertEquals(1_033, adjacentFramePositionMs(1_000, 30f, forward = true))
        assertEquals(967, adjacentFramePositionMs(1_000, 30f, forward = false))
        // At 25 fps frames are 40 ms apart: 1,010 lies nearest frame 25 at 1,000, so the next
        // frame is at 1,040.
        assertEquals(1_040, adjacentFramePositionMs(1_010, 25f, forward = true))
    }

    @Test
    fun usesThirtyForAMissingOrBadRate() {
        listOf(null, 0f, -24f, Float.NaN, Float.POSITIVE_INFINITY).forEach {
            assertEquals(1_033, adjacentFramePositionMs(1_000, it, forward = true))
        }
    }

    @Test
    fun neverGoesBelowZero() {
        assertEquals(0, adjacentFramePositionMs(0, 30f, forward = false))
        assertEquals(33, adjacentFramePositionMs(-500, 30f, forward = true))
    }
}
