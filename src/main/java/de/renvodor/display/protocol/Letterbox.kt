package de.renvodor.display.protocol

import kotlin.math.min

/**
 * View <-> render mapping for the current image: fitted rectangle, scale
 * & offsets. null from [toRender] = outside the image -> ignored.
 * Pure -> unit testable.
 */
data class Letterbox(val left: Float, val top: Float, val scale: Float, val rw: Int, val rh: Int) {
    fun toRender(px: Float, py: Float): Pair<Int, Int>? {
        val ix = (px - left) / scale
        val iy = (py - top) / scale
        // Points in the bars map outside 0..rw or 0..rh and return null.
        if (ix < 0 || iy < 0 || ix >= rw || iy >= rh) return null
        // coerceIn only guards float rounding at the far edge.
        return ix.toInt().coerceIn(0, rw - 1) to iy.toInt().coerceIn(0, rh - 1)
    }

    companion object {
        fun compute(viewW: Int, viewH: Int, rw: Int, rh: Int): Letterbox {
            // Smaller ratio fits the whole image: view 1920x1080, render 1280x1024 gives scale
            // ≈1.0547, left 285, top 0.
            val scale = min(viewW / rw.toFloat(), viewH / rh.toFloat())
            val left = (viewW - rw * scale) / 2f
            val top = (viewH - rh * scale) / 2f
            return Letterbox(left, top, scale, rw, rh)
        }
    }
}
