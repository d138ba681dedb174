package de.renvodor.display.protocol

import java.net.URLDecoder

/**
 * Parst den Pairing-QR:
 *   renvodor://pair?host=<host>&port=<port>&fp=<fingerprint>&pin=<6-stellig>
 *
 * Der Host muss von [HostPolicy] erlaubt sein.
 * host/fp/pin Pflicht; port Default 8777, gültig 1..65535.
 */
object PairingUri {

    fun parse(text: String): PairingInfo? {
        val s = text.trim()
        // The prefix matches in any letter case, and the fixed prefix length still cuts it off
        // correctly.
        if (!s.startsWith("renvodor://pair?", ignoreCase = true)) return null
        val params = HashMap<String, String>()
        for (part in s.substring("renvodor://pair?".length).split('&')) {
            val eq = part.indexOf('=')
            if (eq > 0) {
                // One malformed escape rejects the whole URI. Parts without a key are skipped, and
                // a repeated key keeps its last value.
                params[part.substring(0, eq)] = percentDecode(part.substring(eq + 1)) ?: return null
            }
        }
        val host = params["host"]?.trim() ?: return null
        if (!HostPolicy.isAllowed(host)) return null
        val portStr = params["port"] ?: Protocol.DEFAULT_PORT.toString()
        // Only a missing port falls back to the default. A non-numeric or out-of-range port
        // rejects the URI.
        val port = portStr.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val fp = Fingerprint.normalize(params["fp"]) ?: return null
        val pin = params["pin"] ?: return null
        if (pin.length != 6 || !pin.all { it.isDigit() }) return null
        return PairingInfo(host, port, fp, pin)
    }

    // '+' ist wortwörtlich (nicht als Leerzeichen dekodiert):
    // wir maskieren vorab, dann gewöhnliches URLDecoder-Dekodieren.
    private fun percentDecode(s: String): String? = try {
        // Masking '+' as %2B makes the decoder keep it as a literal plus sign.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (e: IllegalArgumentException) {
        null // z. B. abgeschnittener/ungültiger Prozent-Escape
    }
}
