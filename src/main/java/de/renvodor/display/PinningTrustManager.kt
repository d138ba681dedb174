package de.renvodor.display

import de.renvodor.display.protocol.Fingerprint

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Vertraut genau dem Zertifikat mit dem gepinnten SHA-256-Fingerabdruck. Ohne Pin wird
 * jedes Zertifikat angenommen; [seenFingerprint] hält es dann für die Rückfrage fest.
 */
class PinningTrustManager(pinned: String?) : X509TrustManager {
    private val pin = pinned?.let { Fingerprint.normalize(it) ?: it }

    /** SHA-256 des zuletzt gesehenen Server-Zertifikats, wie [Fingerprint.normalize] es schreibt. */
    @Volatile var seenFingerprint: String? = null
        private set

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if (chain.isEmpty()) throw CertificateException("no certificate")
        val fp = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
            .joinToString("") { "%02x".format(it) }
        seenFingerprint = fp
        if (pin != null && pin != fp) throw CertificateException("fingerprint mismatch: $fp")
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        throw CertificateException("no client certificates")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    fun socketFactory(): SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(this@PinningTrustManager), null) }.socketFactory

    companion object {
        /** Der Fingerabdruck ersetzt die Namensprüfung: der PC hat ein selbstsigniertes Zertifikat. */
        val anyHost = HostnameVerifier { _, _ -> true }
    }
}
