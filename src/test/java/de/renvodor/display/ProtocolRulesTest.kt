/*
 * Exercises the plain rules in protocol/ with fixed inputs and no sockets or Android runtime: host
 * and port filtering, pairing URI and message parsing, handshake order, probe and presence timing,
 * backoff, gesture and key mapping, letterboxing, and generation fencing. Each test feeds a short
 * sequence of values into one or two of these objects and asserts the result of every step, so the
 * order of calls inside a test is part of what is checked.
 */
package de.renvodor.display

import de.renvodor.display.protocol.DpadNavigation
import de.renvodor.display.protocol.GenerationSlot
import de.renvodor.display.protocol.HandshakeGate
import de.renvodor.display.protocol.HostPolicy
import de.renvodor.display.protocol.Letterbox
import de.renvodor.display.protocol.PairingUri
import de.renvodor.display.protocol.ProbePolicy
import de.renvodor.display.protocol.RetryBackoff
import de.renvodor.display.protocol.ServerMessage
import de.renvodor.display.protocol.StandbyPresence
import de.renvodor.display.protocol.SwipeClassifier
import de.renvodor.display.protocol.SwipeDir
import de.renvodor.display.protocol.TransitionCarrier
import de.renvodor.display.protocol.TransitionStyle
import de.renvodor.display.protocol.VideoFrame

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules in protocol/ that pairing, the session and auto mode rest on. */
class ProtocolRulesTest {
    /**
     * A fingerprint of 64 lowercase hex characters, the length of a SHA-256 digest in hex.
     */
    private val fp = "ab".repeat(32)

    @Test
    fun onlyPrivateLanAddressesAndValidPortsAreTargets() {
        for (h in listOf("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.1.20")) assertTrue(h, HostPolicy.isAllowed(h))
        // These are rejected in turn: the first address past that range, loopback, a public
        // address, link-local, a leading-zero octet, three octets, a host name, IPv6 and null.
        for (h in listOf("172.32.0.1", "127.0.0.1", "8.8.8.8", "169.254.1.1", "192.168.01.1", "192.168.1", "pc.local", "::1", null))
            assertFalse("$h", HostPolicy.isAllowed(h))
        // 0 and 65536 lie just outside 1–65535.
        assertFalse(HostPolicy.isValidPort(0) || HostPolicy.isValidPort(65536))
    }

    @Test
    fun pairingUriNeedsHostFingerprintAndSixDigitPin() {
        // The scheme is accepted in upper case, and the fingerprint is accepted in upper case with
        // percent-encoded colons, then normalised to fp. The port defaults to 8777 when absent,
        // and the PIN keeps its leading zero because it stays a string.
        val p = PairingUri.parse("RENVODOR://pair?host=10.0.0.5&fp=${fp.uppercase().chunked(2).joinToString("%3A")}&pin=012345")!!
        assertEquals(listOf("10.0.0.5", 8777, fp, "012345"), listOf(p.host, p.port, p.fingerprint, p.pin))
        // Each string breaks exactly one rule: a public host, a missing fp, a non-digit in the
        // PIN, port 0, a non-numeric port, or an invalid percent escape.
        for (bad in listOf("host=8.8.8.8&fp=$fp&pin=123456", "host=10.0.0.5&pin=123456", "host=10.0.0.5&fp=$fp&pin=12345a",
            "host=10.0.0.5&port=0&fp=$fp&pin=123456", "host=10.0.0.5&port=x&fp=$fp&pin=123456", "host=10.0.0.5&fp=$fp&pin=%zz"))
            assertNull(bad, PairingUri.parse("renvodor://pair?$bad"))
        // Any scheme other than renvodor is refused.
        assertNull(PairingUri.parse("https://pair?host=10.0.0.5&fp=$fp&pin=123456"))
    }

    @Test
    fun serverMessagesAreParsedAllOrNothing() {
        assertEquals(ServerMessage.Ready(1280, 720), ServerMessage.parse("""{"t":"ready","w":1280,"h":720}"""))
        // A zero size, an empty key, a missing "t" and non-JSON text all give null rather than an
        // exception.
        assertNull(ServerMessage.parse("""{"t":"ready","w":0,"h":720}"""))
        assertNull(ServerMessage.parse("""{"t":"paired","key":""}"""))
        assertNull(ServerMessage.parse("""{"w":1}"""))
        assertNull(ServerMessage.parse("not json"))
        // An unrecognised type is kept as Unknown instead of being rejected.
        assertEquals(ServerMessage.Unknown("later"), ServerMessage.parse("""{"t":"later"}"""))
        val tx = ServerMessage.parse("""{"t":"transition","style":"slide","dir":-1,"ms":300}""") as ServerMessage.Transition
        assertEquals(TransitionStyle.SLIDE, tx.style)
        // No accent was sent, so this is the default value.
        assertEquals(0xFF00C8FF.toInt(), tx.accent)
        // In turn: an unknown style, dir 0, ms one past 3000, and an accent that is not a number.
        for (bad in listOf(""""style":"wipe","dir":1,"ms":300""", """"style":"fade","dir":0,"ms":300""",
            """"style":"fade","dir":1,"ms":3001""", """"style":"hud","dir":1,"ms":300,"accent":"red""""))
            assertNull(bad, ServerMessage.parse("""{"t":"transition",$bad}"""))
        // The first byte is a type tag. Tag 1 is accepted and stripped from the payload, while tag
        // 2 is refused.
        assertNull(VideoFrame.parse(byteArrayOf(2, 9)))
        assertArrayEquals(byteArrayOf(9), VideoFrame.parse(byteArrayOf(1, 9))!!.payload)
    }

    @Test
    fun handshakeGateHoldsHelloForTrustAndFramesUntilReady() {
        // The gate is walked through its whole order. With needsTrust, onOpen holds the hello and
        // no watchdog runs yet. Ready is refused until trust(), which succeeds only once. Frames
        // are refused until Ready, and Paired is accepted only before Ready. After close, every
        // call returns false.
        val g = HandshakeGate()
        assertFalse(g.onOpen(needsTrust = true))
        assertFalse(g.watchdogActive())
        assertFalse(g.acceptText(ServerMessage.Ready(1, 1)))
        assertTrue(g.trust())
        assertFalse(g.trust())
        assertFalse(g.acceptFrame())
        assertTrue(g.acceptText(ServerMessage.Paired("k")))
        assertTrue(g.acceptText(ServerMessage.Ready(1, 1)))
        assertTrue(g.acceptFrame())
        assertFalse(g.acceptText(ServerMessage.Paired("k")))
        g.close()
        assertFalse(g.acceptFrame() || g.acceptText(ServerMessage.Ping) || g.onOpen(false))
    }

    @Test
    fun probePolicyNeedsTwoFailuresAndIgnoresThemWhileMdnsSeesThePc() {
        // A first failed probe is undecided (null) but asks for a quick retry while the PC is
        // present. A second failure yields false and a success yields true. While mDNS sees the
        // PC, no probe is made and failures stay null. Once mDNS loses it, a probe is needed only
        // if the PC was present.
        val p = ProbePolicy()
        assertNull(p.onProbe(false))
        assertTrue(p.needsQuickRetry(present = true))
        assertEquals(false, p.onProbe(false))
        assertEquals(true, p.onProbe(true))
        p.onMdns(true)
        assertFalse(p.shouldProbe(present = true))
        assertNull(p.onProbe(false))
        assertNull(p.onProbe(false))
        p.onMdns(false)
        assertTrue(p.lossNeedsProbe(present = true))
        assertFalse(p.lossNeedsProbe(present = false))
    }

    @Test
    fun presenceReportsTheEdgeOnceAndExpiresAfterTheWholeGraceWindow() {
        // Absence at 100 starts the grace window and the later absence at 900 does not restart it,
        // so expiry comes at 100 + 1000 = 1100, is reported once, and the next presence reports a
        // new edge.
        val s = StandbyPresence(graceMs = 1000)
        assertFalse(s.update(false, 0))
        assertFalse(s.expire(5000))
        assertTrue(s.update(true, 0))
        assertFalse(s.update(true, 10))
        s.update(false, 100)
        s.update(false, 900)
        assertFalse(s.expire(1099))
        assertTrue(s.expire(1100))
        assertFalse(s.expire(1200))
        assertTrue(s.update(true, 1300))
        val b = RetryBackoff(5_000, 300_000)
        // The delay doubles from 5 s until 160 000 × 2 = 320 000 would pass the cap, and from then
        // on it stays at 300 000.
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 80_000L, 160_000L, 300_000L, 300_000L), List(8) { b.next() })
    }

    @Test
    fun gesturesMapToPageTurns() {
        assertEquals(SwipeDir.LEFT, SwipeClassifier.classify(-200f, 10f, -900f, 64f, 400f))
        assertNull(SwipeClassifier.classify(100f, 60f, 900f, 64f, 400f))
        // The first and third arguments differ in sign here, while in the next call the third is
        // only 300 against the fifth argument's 400, and both give null.
        assertNull(SwipeClassifier.classify(200f, 0f, -900f, 64f, 400f))
        assertNull(SwipeClassifier.classify(200f, 0f, 300f, 64f, 400f))
        // D-pad directions map to the opposite swipe direction, and centre is consumed without any
        // action.
        assertEquals(SwipeDir.RIGHT, DpadNavigation.toSwipe(DpadNavigation.KEYCODE_DPAD_LEFT))
        assertEquals(SwipeDir.LEFT, DpadNavigation.toSwipe(DpadNavigation.KEYCODE_DPAD_RIGHT))
        assertTrue(DpadNavigation.isConsumedWithoutAction(DpadNavigation.KEYCODE_DPAD_CENTER))
        // The 1280×1024 frame is scaled by 1080/1024 to 1350×1080 with bars of 285 px on each
        // side. So the view centre (960, 540) maps to (640, 512), and x = 100 falls in the left
        // bar, which gives null.
        val box = Letterbox.compute(1920, 1080, 1280, 1024)
        assertEquals(640 to 512, box.toRender(960f, 540f))
        assertNull(box.toRender(100f, 540f))
    }

    @Test
    fun staleFramesAndTransitionsAreFencedByGeneration() {
        // The first offer into the empty slot returns true. An offer of an older generation is
        // itself dropped, and a same-generation offer drops the held "a"; both of these return
        // false. advance(3) then drops the held "b", which leaves nothing to take.
        val slot = GenerationSlot<String>()
        val dropped = ArrayList<String>()
        assertTrue(slot.offer(2, "a"))
        assertFalse(slot.offer(1, "old") { dropped += it })
        assertFalse(slot.offer(2, "b") { dropped += it })
        assertEquals(listOf("old", "a"), dropped)
        slot.advance(3) { dropped += it }
        assertNull(slot.take())
        // A transition tagged with generation 0 after advance(1) does not ride on a generation-1
        // frame, while one tagged with generation 1 does and is delivered once. A frame at 1001 ms
        // is past the 1000 ms timeout, so the pending transition is not attached.
        val carrier = TransitionCarrier(timeoutMs = 1000)
        val tx = ServerMessage.parse("""{"t":"transition","style":"fade","dir":1,"ms":300}""") as ServerMessage.Transition
        carrier.advance(1)
        carrier.onTransition(tx, 0, generation = 0)
        assertNull(carrier.onFrame(10, generation = 1))
        carrier.onTransition(tx, 0, generation = 1)
        assertSame(tx, carrier.onFrame(10, generation = 1))
        assertTrue(carrier.delivered(tx))
        assertFalse(carrier.delivered(tx))
        carrier.onTransition(tx, 0, generation = 1)
        assertNull(carrier.onFrame(1001, generation = 1))
    }
}
