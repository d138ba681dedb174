package de.renvodor.display.protocol

import java.util.concurrent.atomic.AtomicReference

/** Single-slot handoff keeping only the newest value; drops superseded ones. */
class LatestSlot<T : Any> {
    private val ref = AtomicReference<T?>()

    /** Returns true if the slot was empty (no drop). */
    fun offer(value: T, onDropped: (T) -> Unit = {}): Boolean {
        // The atomic swap hands each replaced value to exactly one onDropped or take caller.
        val old = ref.getAndSet(value)
        if (old != null) {
            onDropped(old)   // superseded before it was taken -> release resources
            return false
        }
        return true
    }

    /**
     * Empties the slot; the caller then owns releasing the returned value.
     */
    fun take(): T? = ref.getAndSet(null)

    fun clear(onDropped: (T) -> Unit = {}) {
        take()?.let(onDropped)
    }
}
