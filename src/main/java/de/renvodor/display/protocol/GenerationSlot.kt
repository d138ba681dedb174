package de.renvodor.display.protocol

/**
 * Single-slot handoff that keeps only the **newest generation**.
 *
 * Compared to [LatestSlot], offers carry a monotonic generation number and
 * anything older than the current set or pending frame is dropped at offer
 * time -> a delayed slow decode can never overwrite newer content.
 *
 * [advance] raises the newest wanted generation ahead of an offer; from
 * that point on any superseded frame (including one sitting in the pending
 * slot) is dropped and handed back for release.
 *
 * Thread-safe; [onDropped] runs outside the internal lock.
 */
class GenerationSlot<T : Any> {
    class Entry<T>(val generation: Int, val value: T)

    /**
     * MIN_VALUE so the very first offer is accepted at any generation.
     */
    private var newest = Int.MIN_VALUE
    private var pending: Entry<T>? = null
    private val lock = Any()

    /** Returns true if this offer filled an empty slot. */
    fun offer(generation: Int, value: T, onDropped: (T) -> Unit = {}): Boolean {
        // Preset to value so a rejected offer hands its own frame back to onDropped.
        var dropped: T? = value
        var filledEmpty = false
        synchronized(lock) {
            // An equal generation is accepted and replaces a pending frame of the same number.
            if (generation < newest) return@synchronized   // superseded before arrival
            newest = generation
            val old = pending
            pending = Entry(generation, value)
            dropped = old?.value                           // superseded pending frame
            filledEmpty = old == null
        }
        // Runs after the lock is released, so a slow release cannot stall other offers or takes.
        dropped?.let(onDropped)
        return filledEmpty
    }

    fun take(): Entry<T>? = synchronized(lock) {
        val e = pending
        pending = null
        e
    }

    /**
     * Mark [generation] as the newest wanted frame. Removes a pending frame
     * that has now become stale.
     */
    fun advance(generation: Int, onDropped: (T) -> Unit = {}) {
        var dropped: T? = null
        synchronized(lock) {
            // newest never decreases; advancing to a lower generation leaves it unchanged.
            if (generation > newest) newest = generation
            val p = pending
            // A pending frame at exactly newest is kept: advance(5) keeps pending 5 but drops 4.
            if (p != null && p.generation < newest) {
                pending = null
                dropped = p.value
            }
        }
        dropped?.let(onDropped)
    }

    /**
     * newest is not reset, so generations older than it stay rejected after clearing.
     */
    fun clear(onDropped: (T) -> Unit = {}) {
        take()?.value?.let(onDropped)
    }
}
