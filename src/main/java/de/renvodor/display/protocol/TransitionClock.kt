package de.renvodor.display.protocol

/**
 * Device-side clock for one transition of [durationMs], driven by frame timestamps in nanoseconds.
 */
class TransitionClock(val durationMs: Int) {
    /**
     * Long.MIN_VALUE marks "not started".
     */
    private var start: Long = Long.MIN_VALUE

    /** Progress for this frame's timestamp; the first stamp serves as the start. */
    fun progress(frameTimeNanos: Long): Double {
        if (start == Long.MIN_VALUE) start = frameTimeNanos
        return TransitionMath.progress(start, frameTimeNanos, durationMs)
    }

    /**
     * Any value of 1.0 or more counts as finished.
     */
    fun finished(p: Double): Boolean = p >= 1.0
}
