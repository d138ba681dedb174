package de.renvodor.display.protocol

object Fingerprint {
    /** Lowercase hex, no separators; null if not sha256-shaped. */
    fun normalize(raw: String?): String? {
        // Colons and spaces are stripped, so "AB:CD…" and "ab cd…" normalize alike.
        val s = raw?.trim()?.replace(":", "")?.replace(" ", "")?.lowercase() ?: return null
        // 64 hex chars = 32 bytes, a SHA-256 digest.
        if (s.length != 64) return null
        if (s.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return s
    }
}
