/*
 * Checks PinningTrustManager against a freshly generated certificate whose SHA-256 fingerprint is
 * computed here as lowercase hex, the form seenFingerprint is expected to report. One test pins a
 * matching and a non-matching fingerprint, and the other passes no pin at all.
 */
package de.renvodor.display

import java.security.MessageDigest
import java.security.cert.CertificateException

import okhttp3.tls.HeldCertificate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PinningTrustManagerTest {
    private val cert = HeldCertificate.Builder().build().certificate
    /**
     * Each DER byte becomes two lowercase hex digits with no separators, giving 64 characters.
     */
    private val fp = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }

    @Test
    fun pinnedFingerprintMustMatchTheCertificate() {
        // the pin may come in the colon-separated upper-case form
        val pinned = PinningTrustManager(fp.uppercase().chunked(2).joinToString(":"))
        pinned.checkServerTrusted(arrayOf(cert), "RSA")
        assertEquals(fp, pinned.seenFingerprint)
        val other = PinningTrustManager("00".repeat(32))
        assertThrows(CertificateException::class.java) { other.checkServerTrusted(arrayOf(cert), "RSA") }
        // The fingerprint is recorded even though the check above threw.
        assertEquals(fp, other.seenFingerprint)
    }

    @Test
    fun withoutPinAnyCertificateIsAcceptedAndRecorded() {
        // With a null pin the check passes for any certificate but still records what it saw.
        val tm = PinningTrustManager(null)
        tm.checkServerTrusted(arrayOf(cert), "RSA")
        assertEquals(fp, tm.seenFingerprint)
    }
}
