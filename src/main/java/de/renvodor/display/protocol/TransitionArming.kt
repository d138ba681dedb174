package de.renvodor.display.protocol

/**
 * Pairs a transition with the frame that triggers it. Armed by the transition; claimed by the first
 * frame with seq >= the armed seq. An unclaimed transition expires after [timeoutMs] and any newer
 * arm replaces it.
 */
class TransitionArming(private val timeoutMs: Long = 1_000) {
    private var t: ServerMessage.Transition? = null
    private var fromSeq: Long = 0
    private var armedAt: Long = 0

    val armed: Boolean get() = t != null

    fun arm(t: ServerMessage.Transition, firstTargetSeq: Long, nowMs: Long) {
        // Replaces any pending transition unconditionally, including one not yet claimed.
        this.t = t
        fromSeq = firstTargetSeq
        armedAt = nowMs
    }

    fun claim(seq: Long, nowMs: Long): ServerMessage.Transition? {
        val pending = t ?: return null
        // Expiry is checked before seq, so a late matching frame cannot claim a stale transition.
        // Exactly timeoutMs old still counts as fresh.
        if (nowMs - armedAt > timeoutMs) {
            t = null
            return null
        }
        // Earlier frames leave the transition armed for a later one.
        if (seq < fromSeq) return null
        t = null
        return pending
    }

    fun clear() {
        t = null
    }
}
