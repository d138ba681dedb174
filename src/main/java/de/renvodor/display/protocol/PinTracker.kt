package de.renvodor.display.protocol

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Pin-Tracker: gepinnte Objekte werden nicht sofort freigegeben, sondern
 * bis [unpinAll] zurückgestellt.
 *
 * - [pin] markiert ein Objekt als gepinnt.
 * - [requestRelease] lehnt die Freigabe eines gepinnten Objekts ab und
 *   stellt sie bis [unpinAll] zurück.
 * - [unpinAll] leert den Zustand und liefert die zurückgestellten Objekte.
 *
 * Thread-safe. Vergleich per Objekt-Identität (IdentityHashMap-Semantik).
 */
class PinTracker<T : Any> {
    /**
     * Identity sets track equal but distinct objects separately.
     */
    private val pinned = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())
    private val deferred = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())

    /** Pinnt [x], bis [unpinAll] aufgerufen wird. */
    @Synchronized
    fun pin(x: T) {
        pinned.add(x)
    }

    @Synchronized
    fun isPinned(x: T): Boolean = x in pinned

    fun getPinCount(): Int = synchronized(this) { pinned.size }

    /**
     * Fordert [x] zur Freigabe an. Liefert true genau dann, wenn [x] ungepinnt ist
     * und sofort freigegeben werden darf; gepinnte werden zurückgehalten
     * (Rückgabe → false) bis [unpinAll].
     */
    @Synchronized
    fun requestRelease(x: T): Boolean {
        if (x in pinned) {
            // Repeated requests for the same pinned object are deferred only once.
            deferred.add(x)
            return false
        }
        // Unpinned objects are not recorded, so the caller must release them itself.
        return true
    }

    /**
     * Leert den Pin-Zustand vollständig und liefert die zurückgestellten Objekte,
     * die der Aufrufer nun freigeben kann.
     */
    @Synchronized
    fun unpinAll(): List<T> {
        val result = deferred.toList()
        // Pins are cleared as well, so a later pin starts fresh. The returned list is taken before
        // clearing.
        pinned.clear()
        deferred.clear()
        return result
    }
}
