package de.renvodor.display.protocol

/**
 * Slide transition styles, identified on the wire by [wire] (hud, slide, fade).
 */
enum class TransitionStyle(val wire: String) {
    /** Holographic scanline sweep. */
    HUD("hud"),

    /** Side-by-side scroll — the new image pushes the old one out. */
    SLIDE("slide"),

    /** Time-interpolated crossfade. */
    FADE("fade");

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown name yields null instead of
         * throwing.
         */
        fun fromWire(s: String): TransitionStyle? = entries.find { it.wire == s }
    }
}
