package de.renvodor.display.protocol

/**
 * Entscheidet über Anwesenheit eines Geräts anhand von mDNS und Liveness-Probes.
 *
 * Ein erfolgreicher Probe setzt den Fehlerzähler zurück; erst nach
 * [failuresForAbsence] aufeinanderfolgenden Fehlschlägen gilt das Gerät als weg.
 */
class ProbePolicy(private val failuresForAbsence: Int = 2) {

    init {
        require(failuresForAbsence >= 1)
    }

    var mdnsHere = false
        private set
    private var failures = 0

    /**
     * mDNS hat das Gerät gesehen/verloren. Bei zuverlässigem mDNS setzt ein
     * Sichten den Fehlerzähler zurück.
     */
    fun onMdns(here: Boolean, mdnsReliable: Boolean = true) {
        mdnsHere = here
        if (here && mdnsReliable) {
            failures = 0
        }
    }

    /** Probe nötig, wenn das Gerät als vorhanden gilt, mDNS es aber nicht sieht. */
    fun lossNeedsProbe(present: Boolean): Boolean =
        present && !mdnsHere

    /** Probe nötig, wenn das Gerät fehlt, mDNS es nicht sieht oder mDNS unzuverlässig ist. */
    fun shouldProbe(present: Boolean, mdnsReliable: Boolean = true): Boolean =
        !present || !mdnsHere || !mdnsReliable

    /**
     * Wertet ein Probe-Ergebnis aus: true = erreichbar, false = als weg werten,
     * null = noch keine Entscheidung.
     */
    fun onProbe(reachable: Boolean, mdnsReliable: Boolean = true): Boolean? = when {
        reachable -> {
            failures = 0
            true
        }
        // A failed probe while reliable mDNS still sees the device is not counted. It resets the
        // counter and gives no decision.
        mdnsHere && mdnsReliable -> {
            failures = 0
            null
        }
        else -> {
            // With the default of 2, the first failure gives null and the second gives false. The
            // counter keeps growing, so later failures still give false.
            failures++
            if (failures >= failuresForAbsence) false else null
        }
    }

    /**
     * True, wenn nach ersten Fehlschlägen, aber vor Erreichen der Schwelle,
     * sofort erneut geprüft werden soll.
     */
    fun needsQuickRetry(present: Boolean, mdnsReliable: Boolean = true): Boolean {
        // && binds tighter than ||, so this reads !present || (mdnsHere && mdnsReliable).
        if (!present || mdnsHere && mdnsReliable) return false
        // With the default of 2, a quick retry happens only after exactly one failure.
        return failures in 1 until failuresForAbsence
    }

    fun reset() {
        mdnsHere = false
        failures = 0
    }
}
