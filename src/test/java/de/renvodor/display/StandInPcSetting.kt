package de.renvodor.display

import android.os.Looper

import de.renvodor.display.protocol.PairingUri

import java.io.File
import java.time.Duration

import org.robolectric.Shadows.shadowOf

/** The stand-in PC (stubs/) that build/test.sh starts: its pairing URI and its event log. */
val standInPc = PairingUri.parse(checkNotNull(System.getProperty("renvodor.pc")) {
    "renvodor.pc: the stand-in PC's pairing URI, set by build/test.sh"
})!!
val standInPcLog = File(System.getProperty("renvodor.pc.log"))

/** Runs the main looper [step] of fake time per 20 ms until [done], for at most 10 s. */
fun runUntil(what: String, step: Duration = Duration.ofMillis(20), done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(20)
    }
}
