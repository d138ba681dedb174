package de.renvodor.display.protocol

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Pure transition math, no android.* — all timing/easing/pixel-geometry decisions live here so the
 * symmetric renderer paths can't drift and so it is unit-testable on the JVM.
 */
object TransitionMath {

    /**
     * NaN fails every comparison, so it is tested first and mapped to 0 rather than passed on to
     * the easing curves.
     */
    fun clamp01(p: Double): Double =
        if (p.isNaN() || p <= 0.0) 0.0 else if (p >= 1.0) 1.0 else p

    /** Cubic ease-in-out. */
    fun easeCubic(p: Double): Double =
        if (p < 0.5) 4 * p * p * p else 1 - (-2 * p + 2).pow(3.0) / 2

    /** Quintic ease-in-out, used for the HUD style. */
    fun easeQuint(p: Double): Double =
        if (p < 0.5) 16 * p * p * p * p * p else 1 - (-2 * p + 2).pow(5.0) / 2

    /** The easing curve a style animates through (HUD uses quint, the others cubic). */
    fun eased(style: TransitionStyle, progress: Double): Double {
        val p = clamp01(progress)
        return if (style == TransitionStyle.HUD) easeQuint(p) else easeCubic(p)
    }

    /**
     * Clock-derived progress: wall-clock elapsed time over the duration, clamped to [0, 1].
     * A non-positive duration counts as already complete.
     */
    fun progress(startNanos: Long, nowNanos: Long, durationMs: Int): Double {
        if (durationMs <= 0) return 1.0
        // The Double multiplier keeps the nanosecond duration from overflowing Int. A clock
        // reading before the start clamps to 0. Example: 150 ms elapsed of 300 ms gives 0.5.
        return clamp01((nowNanos - startNanos) / (durationMs * 1_000_000.0))
    }

    /** Slide offset d = round(eased*w), kept within [0, w]. */
    fun slideOffset(w: Int, eased: Double): Int =
        min(w, floor(eased * w + 0.5).toInt()).coerceAtLeast(0)

    /** Alpha over the new image = round(eased*255), kept within [0, 255]. */
    fun fadeAlpha(eased: Double): Int =
        min(255, floor(eased * 255 + 0.5).toInt()).coerceAtLeast(0)

    /**
     * The slide geometry: the old image scrolls out while the new one scrolls in. Spans are
     * (srcLeft, srcRight, dstLeft) in canvas pixels and their destinations never overlap, so the
     * two blits need no z-order. dir >= 0 slides forward.
     */
    data class SlideSpans(
        val d: Int,
        val oldSrcLeft: Int, val oldSrcRight: Int, val oldDstLeft: Int,
        val newSrcLeft: Int, val newSrcRight: Int, val newDstLeft: Int,
    )

    fun slide(w: Int, dir: Int, eased: Double): SlideSpans {
        val d = slideOffset(w, eased)
        return if (dir >= 0) {
            // Forward with w=100 and d=30: old pixels [30,100) land at 0 and new pixels [0,30)
            // land at 70, so the two destinations meet at w-d.
            SlideSpans(d, d, w, 0, 0, d, w - d)
        } else {
            // Backward mirrors it: old pixels [0,70) land at 30 and new pixels [70,100) land at 0.
            SlideSpans(d, 0, w - d, d, w - d, w, 0)
        }
    }

    /** Everything the HUD drawing needs for one frame, in device pixels. */
    data class HudGeometry(
        val width: Int,
        val height: Int,
        /** The sweeping scanline X (canvas px). */
        val line: Int,
        val back: Int,
        val oldLo: Int,
        val oldHi: Int,
        val newLo: Int,
        val newHi: Int,
        val glow: Int,
        val trail: Int,
        /** Shared scale unit relative to a 480×320 reference panel, never below 1. */
        val unit: Double,
        val shadeAlpha: Double,
        val scanExtraAlpha: Double,
        val afterglowAlpha: Double,
        val grid: Int,
        val bracketLen: Int,
        val bracketThick: Int,
        val bracketPad: Int,
    )

    fun hud(w: Int, h: Int, eased: Double, dir: Int): HudGeometry {
        // Scanline position, rounded and clamped to [0, w].
        val rawOffset = floor((if (dir >= 0) (1 - eased) * w else w * eased) + 0.5).toInt()
        /**
         * Going forward the line sweeps from w down to 0, so w=480 with eased 0.25 puts it at 360.
         * Old fills [0,line) and new fills [line,w), and the reverse direction swaps the two.
         */
        val line = rawOffset.coerceIn(0, w)
        val back = if (dir >= 0) 1 else -1

        // All sizes scale with the panel; the reference is 480×320.
        val unit = max(1.0, min(w / 480.0, h / 320.0))
        /**
         * Example 800×480: unit = min(1.67, 1.5) = 1.5, so grid is 36 and bracketLen is 39. Panels
         * at or below the reference keep unit 1.
         */
        return HudGeometry(
            width = w,
            height = h,
            line = line,
            back = back,
            oldLo = if (dir >= 0) 0 else line,
            oldHi = if (dir >= 0) line else w,
            newLo = if (dir >= 0) line else 0,
            newHi = if (dir >= 0) w else line,
            // glow/trail = max(5, round(w*0.012)) / max(28, round(w*0.11)), rounding half up.
            glow = max(5, roundHalfUp(w * 0.012)),
            trail = max(28, roundHalfUp(w * 0.11)),
            unit = unit,
            shadeAlpha = min(1.0, eased * 1.8) * 0.46,
            scanExtraAlpha = 0.30,
            afterglowAlpha = (1 - eased * 0.5) * 0.28125,
            // Same round-half-up rule as glow/trail, with the 16/10/2/3 floors for small panels.
            grid = max(16, roundHalfUp(24 * unit)),
            bracketLen = max(10, roundHalfUp(26 * unit)),
            bracketThick = max(2, roundHalfUp(2 * unit)),
            bracketPad = max(3, roundHalfUp(6 * unit)),
        )
    }

    // floor(x + 0.5): round half up (toward +Infinity).
    private fun roundHalfUp(x: Double): Int = floor(x + 0.5).toInt()

    /**
     * Parse a `#rrggbb` hex string into an opaque ARGB int. Anything that isn't `#` followed by
     * 6 hex digits yields null instead of throwing.
     */
    fun parseColor(s: String?): Int? {
        if (s == null || s.length != 7 || s[0] != '#') return null
        var rgb = 0
        for (i in 1..6) {
            val d = Character.digit(s[i], 16)
            if (d < 0) return null
            rgb = (rgb shl 4) or d
        }
        // Alpha 0xFF in the top byte makes every result a negative Int, so "#00ff00" gives
        // 0xFF00FF00.
        return (0xFF shl 24) or rgb
    }
}
