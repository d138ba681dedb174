// Stand-in for the PC: the real one is a host program that renders the pages. This one speaks
// the display protocol (protocol/ClientMessage, ServerMessage, VideoFrame) over TLS with a
// self-signed certificate and draws plain numbered pages itself. See README.md for how it starts.
package de.renvodor.display.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** Arguments: the address to listen on and the port. Prints the pairing URI, then a line per event. */
fun main(args: Array<String>) {
    val host = args[0]
    val port = args.getOrNull(1)?.toInt() ?: 8777
    val random = SecureRandom()
    val cert = HeldCertificate.Builder().commonName("renvodor-stand-in-pc").build()
    val pin = "%06d".format(random.nextInt(1_000_000))
    val keys = ConcurrentHashMap.newKeySet<String>()
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            MockResponse().withWebSocketUpgrade(Session(pin, keys, random))
    }
    server.start(InetAddress.getByName(host), port)
    val fp = MessageDigest.getInstance("SHA-256").digest(cert.certificate.encoded).joinToString("") { "%02x".format(it) }
    println("renvodor://pair?host=$host&port=$port&fp=$fp&pin=$pin")
    Thread.currentThread().join()
}

/** One display's connection: pages it turns, the size it renders at, the spot it last touched. */
private class Session(val pin: String, val keys: MutableSet<String>, val random: SecureRandom) : WebSocketListener() {
    private var authed = false
    private var w = 480
    private var h = 320
    private var page = 1
    private var mark: Pair<Int, Int>? = null

    override fun onOpen(webSocket: WebSocket, response: Response) = println("open")

    @Synchronized
    override fun onMessage(webSocket: WebSocket, text: String) {
        val m = JSONObject(text)
        val t = m.optString("t")
        if (t == "ping") { webSocket.send("""{"t":"pong"}"""); return }
        if (t == "hello") {
            size(m)
            val pinOk = m.optString("pin") == pin
            authed = pinOk || keys.contains(m.optString("key"))
            println("hello ${m.optString("name")} ${if (pinOk) "pin" else if (authed) "key" else "refused"}")
            if (!authed) {
                webSocket.send(JSONObject().put("t", "error").put("code", "auth").put("msg", "wrong PIN or key").toString())
                return
            }
            if (pinOk) {
                val key = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                keys += key
                webSocket.send(JSONObject().put("t", "paired").put("key", key).toString())
            }
            ready(webSocket)
            return
        }
        if (!authed) return
        when (t) {
            "resize" -> { size(m); println("resize $w $h"); ready(webSocket); return }
            "swipe" -> {
                // Swiping left turns to the next page.
                val dir = if (m.optString("dir") == "left") 1 else -1
                page = maxOf(1, page + dir)
                println("page $page")
                webSocket.send(JSONObject().put("t", "transition").put("style", "slide").put("dir", dir).put("ms", 300).toString())
            }
            "touch" -> { mark = m.optInt("x") to m.optInt("y"); println("touch ${m.optInt("x")} ${m.optInt("y")}") }
            else -> return
        }
        frame(webSocket)
    }

    private fun size(m: JSONObject) {
        w = m.optInt("w", w).coerceIn(1, 4096)
        h = m.optInt("h", h).coerceIn(1, 4096)
    }

    private fun ready(webSocket: WebSocket) {
        webSocket.send(JSONObject().put("t", "ready").put("w", w).put("h", h).toString())
        frame(webSocket)
    }

    /** A page: its own background colour, one white block per page number, the touched spot in red. */
    private fun frame(webSocket: WebSocket) {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor(page * 0.13f, 0.6f, 0.5f)
        g.fillRect(0, 0, w, h)
        g.color = Color.WHITE
        val block = maxOf(4, minOf(w, h) / 12)
        for (i in 0 until page) g.fillRect(block + i * block * 3 / 2, block, block, block)
        mark?.let { (x, y) -> g.color = Color.RED; g.fillOval(x - block / 2, y - block / 2, block, block) }
        mark = null
        g.dispose()
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        webSocket.send((byteArrayOf(1) + jpeg).toByteString())
    }
}
