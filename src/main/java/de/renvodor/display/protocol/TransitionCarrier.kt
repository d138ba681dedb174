package de.renvodor.display.protocol

/**
 * Attaches the newest pending transition to the next rendered frame. Messages are stamped with the
 * generation they were read on; stale-generation messages are ignored. A transition stays waiting,
 * then undelivered, for at most [timeoutMs].
 */
class TransitionCarrier(private val timeoutMs: Long = 1_000) {
    private var current = 0
    private var waiting: ServerMessage.Transition? = null
    private var waitingAt = 0L
    private var undelivered: ServerMessage.Transition? = null
    private var undeliveredAt = 0L
    private var lastDelivered: ServerMessage.Transition? = null

    /** A new generation: previous pending state must not leak across it. */
    @Synchronized
    fun advance(generation: Int) {
        // Clears before switching, so nothing from the old generation survives.
        clear()
        current = generation
    }

    @Synchronized
    fun onTransition(t: ServerMessage.Transition, nowMs: Long, generation: Int = current) {
        // The default reads current at call time, so unstamped calls are always accepted.
        if (generation != current) return
        waiting = t
        waitingAt = nowMs
    }

    @Synchronized
    fun onFrame(nowMs: Long, generation: Int = current): ServerMessage.Transition? {
        if (generation != current) return null
        val fresh = waiting
        waiting = null
        when {
            // undeliveredAt copies waitingAt, so the timeout counts from arrival, not from the
            // first frame.
            fresh != null && nowMs - waitingAt <= timeoutMs -> {
                undelivered = fresh
                undeliveredAt = waitingAt
            }
            // A transition that waited too long also drops any older undelivered one.
            fresh != null -> undelivered = null
            undelivered != null && nowMs - undeliveredAt > timeoutMs -> undelivered = null
        }
        // The same instance is returned on every frame until delivered, discarded or expired.
        return undelivered
    }

    @Synchronized
    fun delivered(t: ServerMessage.Transition?): Boolean {
        if (t == null) return false
        if (undelivered === t) undelivered = null
        // Comparison is by identity: delivering the same instance twice returns false the second
        // time.
        if (lastDelivered === t) return false
        lastDelivered = t
        return true
    }

    @Synchronized
    fun discard(t: ServerMessage.Transition?) {
        if (t == null) return
        if (undelivered === t) undelivered = null
        if (waiting === t) waiting = null
    }

    @Synchronized
    fun clear() {
        waiting = null
        undelivered = null
        lastDelivered = null
    }
}
