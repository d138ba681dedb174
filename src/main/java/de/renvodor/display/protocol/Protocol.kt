package de.renvodor.display.protocol

/** Protokoll-Konstanten. */
object Protocol {
    /** Bonjour/mDNS Service-Typ. */
    const val SERVICE_TYPE = "_renvodor-display._tcp"

    /** Standard-TCP-Port. */
    const val DEFAULT_PORT = 8777

    /** Nachrichtentyp für JPEG-Frames. */
    const val FRAME_JPEG = 1

    /** Protokollversion. */
    const val VERSION = 1

    /** Ping-Intervall. */
    const val PING_INTERVAL_MS = 5_000L

    /** Nichts empfangen in dieser Zeit ⇒ Peer gilt als tot. */
    const val DEAD_AFTER_MS = 15_000L
}
