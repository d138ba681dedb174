package de.renvodor.display

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import de.renvodor.display.protocol.ClientMessage
import de.renvodor.display.protocol.GenerationSlot
import de.renvodor.display.protocol.HandshakeGate
import de.renvodor.display.protocol.HostPolicy
import de.renvodor.display.protocol.ImageLimits
import de.renvodor.display.protocol.Protocol
import de.renvodor.display.protocol.ServerMessage
import de.renvodor.display.protocol.SwipeDir
import de.renvodor.display.protocol.TransitionCarrier
import de.renvodor.display.protocol.VideoFrame

import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * WebSocket client: one connection per target, OkHttp, a pinning trust manager
 * for the fingerprint, a watchdog for half-open sockets (15 s of silence after
 * the gate activates it), and a reconnect policy with capped backoff.
 *
 * Session rules live in [HandshakeGate]; this class calls it:
 * - a TLS failure with a pinned fingerprint is fatal, no auto-retry;
 * - without a pinned fingerprint, hello is sent only after an explicit trust;
 * - frames and text messages pass only what the gate accepts;
 * - a clean close always reconnects.
 *
 * Threading: everything that touches connection state runs on the main looper
 * (OkHttp callbacks are posted there); the public methods are main-thread calls.
 */
class DisplayClient(
    private val target: Target,
    private val listener: Listener,
) {
    /** Connection facts for one display target. */
    data class Target(
        val host: String,
        val port: Int,
        val fingerprint: String?,
        val pin: String? = null,
        val key: String? = null,
        val screenW: Int,
        val screenH: Int,
        val deviceName: String,
    )

    enum class State { CONNECTING, CONNECTED, RECONNECTING, STOPPED }

    enum class Fatal { SERVER_ERROR, CERT_MISMATCH, INVALID_TARGET }

    interface Listener {
        fun onState(state: State)

        /** A JPEG frame passed the gate's frame acceptance. */
        fun onFrame(jpeg: ByteArray, transition: ServerMessage.Transition?)

        /** A new `ready(w,h)` from the server. */
        fun onReady(w: Int, h: Int)

        /** The server sent `paired` with a key for this device. */
        fun onPaired(key: String, fingerprint: String)

        /** No pinned fingerprint: the user must trust [fp] before hello is sent. */
        fun onUnverifiedFingerprint(fp: String, trust: () -> Unit)

        /** Terminal, no auto-retry. */
        fun onFatal(kind: Fatal, detail: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private var running = false
    private var attempt = 0
    private var everConnected = false

    // Monotonic connection token; bumping it fences stale callbacks, the
    // pending-frame slot and the transition carrier.
    private var generation = 0

    private fun nextGeneration(): Int {
        generation++
        pendingFrame.advance(generation)
        transitions.advance(generation)
        return generation
    }

    // Handshake gate of the current connection.
    private var gate = HandshakeGate()

    // watchdog: accepted frames and text messages refresh it
    private var lastRx = 0L

    // latest-frame-wins video path: one slot instead of a Handler queue.
    private class PendingFrame(
        val gate: HandshakeGate,
        val payload: ByteArray,
        val transition: ServerMessage.Transition?,
    )

    private val transitions = TransitionCarrier()
    private val pendingFrame = GenerationSlot<PendingFrame>()
    private val deliverFrame =
        Runnable {
            val pending = pendingFrame.take() ?: return@Runnable
            val frame = pending.value
            /**
             * A frame from an older generation, or one the gate rejects, must still release its
             * transition so the carrier does not keep it.
             */
            if (pending.generation != generation || !frame.gate.acceptFrame()) {
                transitions.discard(frame.transition)
                return@Runnable
            }
            /**
             * Only frames that pass the generation and gate checks refresh the watchdog.
             */
            lastRx = now()
            /**
             * The transition is passed along only if the carrier confirms it is delivered with
             * this frame. Otherwise the frame goes out with null.
             */
            listener.onFrame(
                frame.payload,
                if (transitions.delivered(frame.transition)) frame.transition else null,
            )
        }

    // Resize debounce: 250 ms; flushed only while ready.
    private var curW = target.screenW
    private var curH = target.screenH
    private var sentW = target.screenW
    private var sentH = target.screenH
    private val resizeTask = Runnable { flushResize() }

    fun start() {
        // An invalid host or port stops here without setting running, so no connect or retry is
        // attempted.
        if (!HostPolicy.isAllowed(target.host) || !HostPolicy.isValidPort(target.port)) {
            listener.onFatal(Fatal.INVALID_TARGET, target.host)
            listener.onState(State.STOPPED)
            return
        }
        running = true
        attempt = 0
        connect()
    }

    /** User leaves the display screen: nothing reconnects from here. */
    fun stop() {
        running = false
        // The generation is bumped first so any runnable already queued for this socket sees a
        // mismatch. removeCallbacksAndMessages then drops pending frame delivery, resize, watchdog
        // and delayed connect tasks.
        nextGeneration()
        gate.close()
        main.removeCallbacksAndMessages(null)
        pendingFrame.clear()
        ws?.close(1000, "bye")
        ws = null
        listener.onState(State.STOPPED)
    }

    // ── controller API ──────────────────────────────────────────────

    /** Sends a touch at the given coordinates. */
    fun sendTouch(x: Int, y: Int) {
        ws?.send(ClientMessage.touch(x, y))
    }

    fun sendSwipe(dir: SwipeDir) {
        ws?.send(ClientMessage.swipe(dir))
    }

    /** Screen dimension change from onConfigurationChanged (or the initial
     *  measurement); the socket picks it up debounced. */
    fun updateSize(w: Int, h: Int) {
        // Non-positive or unchanged sizes are ignored. Each accepted call restarts the 250 ms
        // timer, so only the last size of a burst is sent.
        if (w <= 0 || h <= 0 || (w == curW && h == curH)) return
        curW = w
        curH = h
        main.removeCallbacks(resizeTask)
        main.postDelayed(resizeTask, 250L)
    }

    private fun flushResize() {
        // Before ready, the size travels in hello instead. The Ready handler calls this again for
        // changes made in between.
        if (gate.phase != HandshakeGate.Phase.READY) return
        if (curW == sentW && curH == sentH) return
        sentW = curW
        sentH = curH
        ws?.send(ClientMessage.resize(curW, curH))
    }

    // ── connection ──────────────────────────────────────────────────

    private fun connect() {
        if (!running) return
        val gen = nextGeneration()

        listener.onState(if (everConnected) State.RECONNECTING else State.CONNECTING)

        // A new trust manager per connection means seenFingerprint reflects only this connection's
        // certificate.
        val tm = PinningTrustManager(target.fingerprint)
        val client = OkHttpClient.Builder()
            .sslSocketFactory(tm.socketFactory(), tm)
            .hostnameVerifier(PinningTrustManager.anyHost)
            .connectTimeout(5, TimeUnit.SECONDS)
            // our own watchdog pings instead (3×5 s)
            .pingInterval(0, TimeUnit.SECONDS)
            .build()
        // IPv6 literals need brackets in the URL authority.
        val host =
            if (target.host.contains(':') && !target.host.startsWith("["))
                "[${target.host}]"
            else target.host
        val request = try {
            Request.Builder().url("wss://$host:${target.port}/").build()
        } catch (e: IllegalArgumentException) {
            // An invalid host must not become an unhandled exception:
            // surface it as a fatal target error.
            running = false
            listener.onFatal(Fatal.INVALID_TARGET, target.host)
            listener.onState(State.STOPPED)
            return
        }

        // Each connection gets a fresh gate. The listener captures it as g, so late callbacks from
        // an older socket consult only their own gate.
        gate = HandshakeGate()
        lastRx = now()
        val g = gate

        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Hello goes out only on this generation and only once the
                // gate (or the user's trust) allows it.
                main.post {
                    if (gen != generation) return@post
                    val seenFingerprint = tm.seenFingerprint
                    val needsTrust = target.fingerprint == null
                    if (needsTrust && seenFingerprint == null) {
                        // No certificate seen without a pin: fail closed, not open.
                        webSocket.cancel()
                        retry()
                        return@post
                    }
                    if (g.onOpen(needsTrust)) {
                        sendHello(webSocket)
                    } else {
                        // The human must explicitly trust this exact
                        // certificate before hello is emitted.
                        val fp = checkNotNull(seenFingerprint)
                        listener.onUnverifiedFingerprint(fp) {
                            // A trust given after a reconnect, or given twice, sends nothing,
                            // because of the generation check and trust().
                            if (gen == generation && g.trust()) sendHello(webSocket)
                        }
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Transitions bypass the main looper: stamp them at ingress
                // with the same connection token as the frame that follows.
                val msg = ServerMessage.parse(text)
                if (msg is ServerMessage.Transition) {
                    if (g.acceptTransition())
                        transitions.onTransition(
                            msg,
                            SystemClock.elapsedRealtime(),
                            gen,
                        )
                    return
                }
                main.post { if (gen == generation) handleText(webSocket, text, tm, g) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Drop oversized binary messages (over 2 MiB plus one byte)
                // before copying them.
                if (bytes.size > ImageLimits.MAX_BYTES + 1) return
                val frame =
                    VideoFrame.parse(bytes.toByteArray()) ?: return
                // One monotonic snapshot for the transition that goes with
                // this frame.
                val transition =
                    transitions.onFrame(SystemClock.elapsedRealtime(), gen)
                val pending = PendingFrame(
                    g,
                    frame.payload,
                    transition,
                )
                // Latest frame wins. A frame replaced before delivery has its transition
                // discarded, unless the new frame carries that same transition. deliverFrame is
                // posted only when offer returns true.
                if (pendingFrame.offer(gen, pending) { dropped ->
                        if (dropped.transition != transition)
                            transitions.discard(dropped.transition)
                    }
                )
                    main.post(deliverFrame)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with 1000. onClosed then schedules a reconnect.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Clean closes reconnect too.
                main.post { if (gen == generation) retry() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post {
                    if (gen != generation) return@post
                    // A TLS failure while pinning means the presented cert does
                    // not match the trusted fingerprint; fail closed.
                    if (t is SSLException && target.fingerprint != null) {
                        // running is cleared before reporting, so no retry follows a fingerprint
                        // mismatch.
                        running = false
                        listener.onFatal(Fatal.CERT_MISMATCH, t.message ?: "")
                        listener.onState(State.STOPPED)
                        return@post
                    }
                    retry()
                }
            }
        })

        scheduleWatchdog(gen)
    }

    /** The one authentication hello: with the pin if set, else with the key. */
    private fun sendHello(w: WebSocket) {
        // Recording the hello size here means the flush on Ready sends a resize only if the size
        // changed after hello.
        sentW = curW
        sentH = curH
        val msg =
            when {
                // When both a pin and a key are set, the pin wins.
                target.pin != null ->
                    ClientMessage.helloWithPin(target.pin, sentW, sentH, target.deviceName)
                else ->
                    ClientMessage.helloWithKey(
                        target.key.orEmpty(),
                        sentW,
                        sentH,
                        target.deviceName,
                    )
            }
        w.send(msg)
        // Sending hello restarts the watchdog clock, so the wait for the server's reply counts
        // from here.
        lastRx = now()
    }

    private fun handleText(
        w: WebSocket,
        text: String,
        tm: PinningTrustManager,
        g: HandshakeGate,
    ) {
        val msg = ServerMessage.parse(text) ?: return
        if (g.acceptText(msg)) {
            lastRx = now()
        } else {
            return
        }
        when (msg) {
            is ServerMessage.Paired -> {
                // Prefers the certificate actually seen on this connection over the pinned value.
                val fp = tm.seenFingerprint ?: target.fingerprint ?: ""
                listener.onPaired(msg.key, fp)
            }
            is ServerMessage.Ready -> {
                attempt = 0 // only a real ready resets the backoff
                everConnected = true
                listener.onState(State.CONNECTED)
                listener.onReady(msg.w, msg.h)
                flushResize() // send a size change that came in meanwhile
            }
            is ServerMessage.Ping -> w.send(ClientMessage.pong())
            is ServerMessage.Error -> {
                // Invalidate before closing so nothing from this socket,
                // including anything already queued, survives.
                running = false
                // Also clears the pending-frame slot and transition carrier for this socket via
                // advance.
                nextGeneration()
                gate.close()
                w.close(1000, null)
                ws = null
                listener.onFatal(Fatal.SERVER_ERROR, "${msg.code}: ${msg.msg}")
                listener.onState(State.STOPPED)
            }
            else -> Unit
        }
    }

    private fun scheduleWatchdog(gen: Int) {
        main.postDelayed(
            {
                if (gen != generation || !running) return@postDelayed
                // Until the gate activates the watchdog, silence is normal.
                if (!gate.watchdogActive()) {
                    // The watchdog keeps rescheduling while inactive, so it starts checking as
                    // soon as the gate activates it.
                    scheduleWatchdog(gen)
                    return@postDelayed
                }
                // With a 5 s tick and a 15,000 ms limit, a silent socket is detected between 15
                // and 20 s after the last accepted message.
                if (now() - lastRx > Protocol.DEAD_AFTER_MS) {
                    // cancel rather than close, because a half-open socket may never complete a
                    // close handshake.
                    ws?.cancel()
                    retry()
                    return@postDelayed
                }
                ws?.send(ClientMessage.ping())
                scheduleWatchdog(gen)
            },
            Protocol.PING_INTERVAL_MS,
        )
    }

    private fun retry() {
        if (!running) return
        // Public state belongs only to the current socket generation.
        gate.close()
        nextGeneration()
        ws?.cancel()
        ws = null
        // Backoff: 1 s, 2 s, 4 s, then 8 s for every further attempt.
        val backoff = minOf((1 shl minOf(attempt, 3)) * 1000L, 10000L)
        // attempt resets only on a real ready. Attempts 0, 1, 2 wait 1, 2, 4 s. Attempt 3 and
        // later wait 8 s, which stays under the 10 s cap.
        attempt++
        listener.onState(State.RECONNECTING)
        main.postDelayed({ connect() }, backoff)
    }

    private fun now(): Long = SystemClock.elapsedRealtime()

}
