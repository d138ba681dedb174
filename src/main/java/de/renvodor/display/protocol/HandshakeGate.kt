package de.renvodor.display.protocol

/**
 * Connection-state machine for the v1 handshake. Pure logic -> unit
 * testable; consulted for frames and the watchdog.
 *
 * Rules:
 *  - frames are only applied after ready
 *  - before ready, paired/error/ping/pong messages are accepted too
 */
class HandshakeGate {
    enum class Phase { CONNECTING, AWAITING_TRUST, HELLO_SENT, READY, CLOSED }

    @Volatile var phase: Phase = Phase.CONNECTING
        private set

    /** Call when the connection opened. Returns true if hello may be sent now. */
    fun onOpen(needsTrust: Boolean): Boolean {
        // Only a fresh gate opens; after CLOSED this returns false, so a reconnect needs a new
        // gate.
        if (phase != Phase.CONNECTING) return false
        phase = if (needsTrust) Phase.AWAITING_TRUST else Phase.HELLO_SENT
        return !needsTrust
    }

    /** Trust granted on the fingerprint. True -> caller now sends hello. */
    fun trust(): Boolean {
        // Repeated or early calls return false, so hello is sent at most once.
        if (phase != Phase.AWAITING_TRUST) return false
        phase = Phase.HELLO_SENT
        return true
    }

    /**
     * CLOSED is terminal: no method leaves it, and every accept check then returns false.
     */
    fun close() { phase = Phase.CLOSED }

    /** Whether a server text message is acceptable in the current phase. */
    fun acceptText(m: ServerMessage): Boolean = when (phase) {
        // Ready is the only way into READY; any other message type before it is rejected.
        Phase.HELLO_SENT -> when (m) {
            is ServerMessage.Ready -> { phase = Phase.READY; true }
            is ServerMessage.Paired, is ServerMessage.Error,
            ServerMessage.Ping, ServerMessage.Pong -> true
            else -> false
        }
        // A repeated Ready is accepted without effect; Paired after READY is rejected.
        Phase.READY -> m is ServerMessage.Ping || m is ServerMessage.Pong ||
            m is ServerMessage.Error || m is ServerMessage.Ready
        else -> false
    }

    fun acceptFrame(): Boolean = phase == Phase.READY

    fun acceptTransition(): Boolean = phase == Phase.READY

    /** Watchdog applies from hello-sent on; off during trust wait. */
    fun watchdogActive(): Boolean = phase == Phase.HELLO_SENT || phase == Phase.READY
}
