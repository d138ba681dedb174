package de.renvodor.display.protocol

/**
 * LAN policy for custom host entries in settings.
 *
 * Only RFC1918 IPv4 ranges are accepted: 10.0.0.0/8,
 * 172.16.0.0/12 and 192.168.0.0/16. Everything else (public IPs,
 * hostnames, link-local, loopback, IPv6, malformed input) is rejected.
 *
 * Pure logic -> unit-testable on the JVM.
 */
object HostPolicy {
    /**
     * Strict IPv4 parse with octet validation. Returns the four octets or
     * null. Deliberately rejects everything that is not exactly four
     * 1-3-digit components with a value <= 255 (no hostnames, no IPv6, no
     * leading-zero/whitespace tricks).
     */
    fun parseIpv4(s: String): IntArray? {
        val parts = s.split('.')
        if (parts.size != 4) return null
        val out = IntArray(4)
        for ((i, part) in parts.withIndex()) {
            // The 3-char cap keeps toInt within Int and rejects padded forms like "0001".
            if (part.isEmpty() || part.length > 3) return null
            // Digits only: signs, spaces and "0x" prefixes fail here.
            if (!part.all { it in '0'..'9' }) return null
            // Some resolvers read "010" as octal 8, which would change the address actually
            // contacted.
            if (part.length > 1 && part[0] == '0') return null  // reject octal-ish forms
            val v = part.toInt()
            if (v > 255) return null
            out[i] = v
        }
        return out
    }

    /** True only for RFC1918 private IPv4 addresses. */
    fun isAllowed(host: String?): Boolean {
        // Null and unparseable hosts are both rejected.
        val o = host?.let { parseIpv4(it) } ?: return false
        val a = o[0]; val b = o[1]
        return when {
            a == 10 -> true
            a == 172 && b in 16..31 -> true
            a == 192 && b == 168 -> true
            else -> false
        }
    }

    /** Custom port range gate. */
    fun isValidPort(port: Int): Boolean = port in 1..65535
}
