package de.renvodor.display.protocol

import kotlin.math.abs

/**
 * Pure classification half of the edge-swipe detector; the gesture bookkeeping stays in the caller.
 * It encodes two policies: horizontal dominance (horizontal distance >= 2x the vertical) and
 * swipe-not-fling (release velocity must reach the threshold, in the same direction as the motion).
 */
object SwipeClassifier {
    const val HORIZONTAL_DOMINANCE = 2f

    fun classify(dx: Float, dy: Float, vx: Float, minDistance: Float, minVelocity: Float): SwipeDir? {
        if (abs(dx) < minDistance) return null
        // For dx=100 and dy=60, 100 < 120 rejects the swipe as not horizontal enough.
        if (abs(dx) < abs(dy) * HORIZONTAL_DOMINANCE) return null
        if (abs(vx) < minVelocity) return null
        // A release moving against the drag direction is rejected.
        if ((dx < 0) != (vx < 0)) return null
        return if (dx < 0) SwipeDir.LEFT else SwipeDir.RIGHT
    }
}
