package de.renvodor.display.protocol

/**
 * Presence hysteresis for the standby art: a present device is only reported missing after the
 * whole grace window passed without it being present again. The caller supplies the timestamps.
 */
class StandbyPresence(private val graceMs: Long = 20_000) {
    init {
        require(graceMs >= 0)
    }

    var present = false
        private set

    /** When presence was first reported missing (null while present/never). */
    var missingSinceMs: Long? = null
        private set

    /** Report a presence query. Returns true exactly on the absent→present edge. */
    fun update(here: Boolean, nowMs: Long): Boolean = if (here) {
        val edge = !present
        present = true
        missingSinceMs = null
        edge
    } else {
        // Only the first absent report after presence starts the window, so repeated absent
        // queries never push expiry later. A device that was never present never starts one.
        if (present && missingSinceMs == null) missingSinceMs = nowMs
        false
    }

    /** Grace left before expiry (null while present/never missing): 0 means the next expire() fires. */
    fun remainingGraceMs(nowMs: Long): Long? = missingSinceMs?.let {
        (graceMs - (nowMs - it).coerceAtLeast(0)).coerceAtLeast(0)
    }

    /** Call each tick; true exactly once when presence times out. */
    fun expire(nowMs: Long): Boolean {
        if (!present) return false
        val remaining = remainingGraceMs(nowMs) ?: return false
        if (remaining > 0) return false
        // Resetting clears present, which makes later calls return false until presence returns.
        reset()
        return true
    }

    /** Clears presence; a later update() reports the edge again. */
    fun reset() {
        present = false
        missingSinceMs = null
    }
}
