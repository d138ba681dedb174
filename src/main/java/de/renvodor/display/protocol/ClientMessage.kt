/*
 * Builds each client-to-server message as a JSON string tagged by its "t" field; both hello
 * variants share one body carrying protocol version, size, name and the xfade1 capability, then
 * add either a pin or a key.
 */
package de.renvodor.display.protocol

import org.json.JSONArray
import org.json.JSONObject

object ClientMessage {
    fun helloWithPin(pin: String, w: Int, h: Int, name: String): String =
        hello(w, h, name).put("pin", pin).toString()

    fun helloWithKey(key: String, w: Int, h: Int, name: String): String =
        hello(w, h, name).put("key", key).toString()

    private fun hello(w: Int, h: Int, name: String): JSONObject =
        JSONObject()
            .put("t", "hello").put("v", Protocol.VERSION).put("w", w).put("h", h).put("name", name)
            .put("caps", JSONArray().put(CAP_XFADE1))

    fun touch(x: Int, y: Int): String =
        JSONObject().put("t", "touch").put("x", x).put("y", y).toString()

    fun swipe(dir: SwipeDir): String =
        JSONObject().put("t", "swipe").put("dir", dir.wire).toString()

    fun resize(w: Int, h: Int): String =
        JSONObject().put("t", "resize").put("w", w).put("h", h).toString()

    /**
     * Ping and pong have no fields beyond the type, so they are written as constant JSON text.
     */
    fun ping(): String = """{"t":"ping"}"""
    fun pong(): String = """{"t":"pong"}"""
}
