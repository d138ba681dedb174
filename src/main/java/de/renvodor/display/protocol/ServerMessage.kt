/*
 * Turns one incoming JSON text frame into a typed display message, chosen by its "t" tag. parse
 * builds the JSON object and dispatches on the tag, passing transitions to parseTransition, which
 * takes its three colors through colorOrDefault and TransitionMath.parseColor. JSON errors, a
 * blank tag and failed field checks yield null, while an unrecognized tag yields Unknown.
 */
package de.renvodor.display.protocol

import org.json.JSONException
import org.json.JSONObject

/** Messages the display receives, tagged by `t`. */
sealed class ServerMessage {
    data class Ready(val w: Int, val h: Int) : ServerMessage()

    object Ping : ServerMessage()

    object Pong : ServerMessage()

    data class Paired(val key: String) : ServerMessage()

    data class Error(val code: String, val msg: String) : ServerMessage()

    data class Transition(
        val style: TransitionStyle,
        val dir: Int,
        val ms: Int,
        val accent: Int,
        val accent2: Int,
        val shade: Int,
    ) : ServerMessage()

    data class Unknown(val type: String) : ServerMessage()

    companion object {
        /**
         * Public upper bound, in milliseconds, on the duration a transition may request.
         */
        const val TRANSITION_MAX_MS = 3000

        private const val DEFAULT_ACCENT = "#00C8FF"
        private const val DEFAULT_ACCENT2 = "#0078FF"
        private const val DEFAULT_SHADE = "#0E1628"

        /** Parses one text frame; null for malformed or empty-typed frames. */
        fun parse(text: String): ServerMessage? =
            try {
                val o = JSONObject(text)
                // A missing "t" defaults to "", which falls into the null branch below.
                when (o.optString("t", "")) {
                    "ready" -> {
                        // Dimensions outside 1..16384 are rejected.
                        val w = o.getInt("w")
                        val h = o.getInt("h")
                        // For example, w=0 or h=20000 gives null rather than a Ready with unusable
                        // dimensions.
                        if (w in 1..16384 && h in 1..16384) {
                            Ready(w, h)
                        } else {
                            null
                        }
                    }
                    "ping" -> Ping
                    "pong" -> Pong
                    "paired" -> {
                        val key = o.getString("key")
                        // A missing key throws JSONException, caught below as null; a present but
                        // empty key is also rejected.
                        if (key.isNotEmpty()) Paired(key) else null
                    }
                    "transition" -> parseTransition(o)
                    "error" -> Error(o.optString("code", "unknown"), o.optString("msg", ""))
                    "" -> null
                    else -> Unknown(o.optString("t"))
                }
            } catch (e: JSONException) {
                null
            }

        /** All-or-nothing: any missing or invalid field rejects the whole transition. */
        private fun parseTransition(o: JSONObject): ServerMessage? {
            // A non-string style, or one fromWire does not accept, rejects the transition.
            val style = TransitionStyle.fromWire(o.opt("style") as? String ?: return null) ?: return null
            val dir = (o.opt("dir") as? Number)?.toInt() ?: return null
            if (dir != 1 && dir != -1) return null
            val ms = (o.opt("ms") as? Number)?.toDouble() ?: return null
            // The range check runs on the double before truncation, so 250.9 passes and becomes
            // 250, while 0.5 is rejected.
            if (ms.isNaN() || ms < 1.0 || ms > TRANSITION_MAX_MS.toDouble()) return null
            val accent = colorOrDefault(o, "accent", DEFAULT_ACCENT) ?: return null
            val accent2 = colorOrDefault(o, "accent2", DEFAULT_ACCENT2) ?: return null
            val shade = colorOrDefault(o, "shade", DEFAULT_SHADE) ?: return null
            return Transition(style, dir, ms.toInt(), accent, accent2, shade)
        }

        /** Absent → default; present-but-malformed → null (whole transition rejected). */
        private fun colorOrDefault(o: JSONObject, key: String, default: String): Int? =
            if (!o.has(key)) TransitionMath.parseColor(default) else TransitionMath.parseColor(o.opt(key) as? String)
    }
}
