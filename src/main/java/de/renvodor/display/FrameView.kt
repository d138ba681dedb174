package de.renvodor.display

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.RoundedCorner
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import de.renvodor.display.protocol.DpadNavigation
import de.renvodor.display.protocol.GenerationSlot
import de.renvodor.display.protocol.ImageLimits
import de.renvodor.display.protocol.Letterbox
import de.renvodor.display.protocol.PinTracker
import de.renvodor.display.protocol.ServerMessage
import de.renvodor.display.protocol.SwipeClassifier
import de.renvodor.display.protocol.SwipeDir
import de.renvodor.display.protocol.TransitionArming
import de.renvodor.display.protocol.TransitionClock
import de.renvodor.display.protocol.TransitionMath
import de.renvodor.display.protocol.TransitionStyle

import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Zeigt vom Server gesendete JPEG-Frames letterboxed an, mit Uebergaengen
 * (Fade/Slide/HUD) zwischen Bildern; meldet Taps in Server-Render-Koordinaten
 * sowie Wisch- und D-Pad-Gesten.
 */
class FrameView(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /** Randfuellung mit gestreckten Bildkanten (CLAMP-Shader). */
    private val bleedPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private var bmp: Bitmap? = null     // zuletzt gezeigtes Frame
    /** Zuletzt tatsaechlich gezeichnetes Bitmap; wird nicht freigegeben,
     *  solange es noch gezeichnet sein koennte. */
    private var lastDrawn: Bitmap? = null
    private var bgColor = Color.parseColor("#0E1628")

    // Nicht mehr gezeichnete Bitmaps; freigegeben im naechsten Frame-Callback
    // auf dem UI-Thread.
    private val drawnOut = ArrayList<Bitmap>()
    private var cleanupScheduled = false
    private val cleanup = Choreographer.FrameCallback {
        cleanupScheduled = false
        freeDrawnOut()
    }

    /**
     * Dekodierte frames werden pro Vsync (Choreographer) einzeln ausgespielt.
     */
    private var frameSeq = 0L
    private val arming = TransitionArming()
    private var hudPrep: HudPrep? = null
    /**
     * A single daemon thread runs decodes and HUD preparation strictly one after another.
     */
    private val decoder = Executors.newSingleThreadExecutor { Thread(it, "frame-decode").apply { isDaemon = true } }
    private val latest = GenerationSlot<Raw>()
    private val queue = ArrayDeque<Decoded>()
    /**
     * A value of -1 means no frame has been shown yet. This value matches no epoch, since epochs
     * start at 0.
     */
    private var shownEpoch = -1     // Epoch des zuletzt gezeigten frames
    private var showScheduled = false
    private val showNext = Choreographer.FrameCallback { frameTimeNanos ->
        showScheduled = false
        freeDrawnOut()
        if (anim == null) {
            var d: Decoded? = null
            var empty = false
            synchronized(queue) {
                while (queue.isNotEmpty()) {
                    val c = queue.removeFirst()
                    // Frames from an older epoch (queued before clearPending) are skipped and
                    // released. The first frame of the current epoch is shown.
                    if (c.epoch == epoch) { d = c; break }
                    release(c.bitmap)   // veraltet (vor clearPending) -> frei
                }
                empty = queue.isEmpty()
            }
            d?.let {
                val tx = arming.claim(it.seq, SystemClock.uptimeMillis())
                // With no armed transition for this seq, or when startTransition refuses, the
                // frame switches hard.
                if (tx == null || !startTransition(tx, it, frameTimeNanos)) show(it)
            }
            // Weitere frames warten: im naechsten Frame weiter
            if (!empty && anim == null) scheduleShow()
        }
    }
    private val scheduleShowRunnable = Runnable { scheduleShow() }

    // --- Uebergangsanimation ---
    /** Bitmaps, die eine laufende Animation noch zeichnet, duerfen nicht freigegeben werden. */
    private val pins = PinTracker<Bitmap>()
    private class Decoded(val epoch: Int, val bitmap: Bitmap, val bg: Int, val seq: Long)
    private class Raw(val seq: Long, val jpeg: ByteArray)
    /** Im Voraus gebauter HUD-Painter (s. prepareHud); tx zum Zuordnen. */
    private class HudPrep(val tx: ServerMessage.Transition, val w: Int, val h: Int,
                          val task: FutureTask<HudPainter>)
    /** Ein Uebergang läuft: progress 0..1 steuert die Mathematik */
    private class Anim(
        val tx: ServerMessage.Transition,
        val from: Bitmap,          // bleibt gezeigtes bmp bis zum Ende
        val d: Decoded,            // wird nach dem Ende zu bmp
        val bgFrom: Int,           // bg-Farbe beim Start
        val hud: HudPainter?,      // HUD-Painter oder null
    ) {
        var progress = 0.0
        // The end time is fixed when the animation starts, so slow frames shorten the visible
        // animation rather than stretching it.
        val clock = TransitionClock(tx.ms)   // Termin schon beim Start fest

        // Für diese Animation angelegte Shader
        val fromShader = BitmapShader(
            from, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val toShader = BitmapShader(
            d.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Zuletzt gesetzte Shader-Lage (NaN = neu setzen)
        var shaderScale = Float.NaN
        var shaderLeft = Float.NaN
        var shaderTop = Float.NaN
    }
    private var anim: Anim? = null
    private val animTick = Choreographer.FrameCallback { frameTimeNanos ->
        tickTransition(frameTimeNanos)
    }

    @Volatile private var epoch = 0            // Decodes aus aelteren Epochen werden verworfen
    @Volatile private var hwOff = false   // nach erstem Fehler: nie wieder HARDWARE
    private var hwStatN = 0; private var hwStatSumNs = 0L; private var hwStatMaxNs = 0L

    /** Neue Welle beginnt: alle bisherigen frames verfallen, ein laufender
     *  oder vorbereiteter Uebergang wird abgebrochen. */
    fun clearPending() {
        // The epoch is bumped before the slot is advanced, so raw frames offered earlier are no
        // longer taken as current.
        epoch++
        latest.advance(epoch)
        abortTransition()
        removeCallbacks(scheduleShowRunnable)
        if (showScheduled) { Choreographer.getInstance().removeFrameCallback(showNext); showScheduled = false }
        // The queue is copied and cleared under the lock, and its bitmaps are released outside it.
        val stale = synchronized(queue) { ArrayList(queue).also { queue.clear() } }
        stale.forEach { release(it.bitmap) }
    }

    /** frame annehmen, optional mit Uebergang; dekodiert wird im Worker. */
    fun setFrame(jpeg: ByteArray, transition: ServerMessage.Transition? = null) {
        // Rejected input returns before frameSeq is incremented, so it neither consumes a seq nor
        // arms a transition.
        if (!ImageLimits.bytesOk(jpeg.size)) return
        val seq = ++frameSeq
        if (transition != null) {
            arming.arm(transition, seq, SystemClock.uptimeMillis())
            prepareHud(transition)
        }
        // Nur das neueste Rohbild wird dekodiert
        if (latest.offer(epoch, Raw(seq, jpeg))) {
            decoder.execute { decodeLatest() }
        }
    }

    private fun decodeLatest() {
        val entry = latest.take() ?: return   // nichts Neues abzuholen
        val gEpoch = entry.generation
        val raw = entry.value
        val jpeg = raw.jpeg; val seq = raw.seq
        try {
            // 1) Nur Header lesen: Breite/Höhe
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, probe)
            // Only the header has been read at this point, so oversized or undecodable images are
            // rejected before any pixel memory is allocated.
            if (!ImageLimits.dimsOk(probe.outWidth, probe.outHeight)) return

            // 2) Software-Decode direkt in einen freien Pool-Puffer (inBitmap), falls einer passt
            val hint = obtain(probe.outWidth, probe.outHeight)   // null, wenn kein passender Puffer frei ist

            val opts = BitmapFactory.Options().apply { inMutable = true; inBitmap = hint }
            // BitmapFactory throws IllegalArgumentException when inBitmap does not fit the decoded
            // image. That case is treated like a null result.
            var sw = try { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) }
                catch (e: IllegalArgumentException) { null }   // inBitmap unpassend -> ohne Puffer erneut
                catch (e: Throwable) { hint?.let { release(it) }; throw e }   // Puffer zurück, Fehler unten melden
            if (sw == null) {
                // Puffer zurück, ohne Wiederverwendung neu dekodieren
                if (hint != null) release(hint)
                val swOpts =
                    BitmapFactory.Options().apply { inMutable = true }
                sw = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, swOpts)
            }
            if (sw != null) {
                // The background colour must be sampled here, before the copy to HARDWARE, because
                // getPixel is not allowed on hardware bitmaps.
                val bg = sw.getPixel(0, 0)
                // Fuer die Grafik auf Hardwarebitmap umziehen
                val fin = toHardware(sw) ?: sw.also {
                    it.prepareToDraw()   // Software-Rueckfall: Upload schon im Decode-Thread anstoßen
                }
                val surplus = synchronized(queue) {
                    queue.addLast(Decoded(gEpoch, fin, bg, seq))
                    // At most two decoded frames wait. The oldest is dropped, so a slow UI thread
                    // always catches up to the newest frames.
                    if (queue.size > 2) queue.removeFirst() else null
                }
                // The release happens outside the queue lock, because release takes the pool lock.
                surplus?.let { release(it.bitmap) }   // überholtes frame sofort zurück
                // Posting hands the choice of what to show to the UI thread, since the
                // Choreographer callbacks and scheduleShow state are only touched there.
                post(scheduleShowRunnable)  // UI-Thread entscheidet, was gezeigt wird
            }
        } catch (e: Exception) {
            Log.w(TAG, "Frame verworfen: $e")
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "Frame verworfen: $e")
        }
    }

    /**
     * Software-Decode in ein Hardwarebitmap kopieren; der Software-Puffer geht danach
     * zurück. null, wenn Hardware aus ist, das Bild zu klein ist (ausser auf TV) oder
     * die Kopie scheitert.
     */
    private fun toHardware(sw: Bitmap): Bitmap? {
        if (hwOff) return null
        // The product is computed in Long so large sizes cannot overflow. For example, 1920x1080
        // is 2,073,600 pixels, which is at least 1,500,000, so it gets a hardware copy; 1280x720
        // is 921,600 pixels, so it stays in software unless the device is a TV.
        if (sw.width.toLong() * sw.height < HW_MIN_PIXELS && !isTv) return null
        val t0 = System.nanoTime()
        val hw = try { sw.copy(Bitmap.Config.HARDWARE, false) }
        catch (e: Exception) { disableHw("copy: $e"); return null }
        catch (e: OutOfMemoryError) { disableHw("copy: $e"); return null }
        // A copy that returns null or a non-HARDWARE config counts as a failure. Hardware is then
        // switched off for good, and the software bitmap is used.
        if (hw == null || hw.config != Bitmap.Config.HARDWARE) {
            hw?.recycle(); disableHw("copy lieferte ${hw?.config}"); return null
        }
        val ns = System.nanoTime() - t0
        // The software buffer is released only after a successful copy. On every failure path
        // above it is returned as the result instead.
        release(sw)    // Software-Puffer frueh - Hardware-frame lebt ab jetzt
        if (isDebuggable) {
            hwStatN++; hwStatSumNs += ns; if (ns > hwStatMaxNs) hwStatMaxNs = ns
            if (hwStatN >= 60) {
                Log.d(TAG, "copy(HARDWARE) ${hw.width}x${hw.height}: avg %.1f ms, max %.1f ms ueber %d Bilder".format(
                    hwStatSumNs / 1e6 / hwStatN, hwStatMaxNs / 1e6, hwStatN))
                hwStatN = 0; hwStatSumNs = 0; hwStatMaxNs = 0
            }
        }
        return hw
    }

    /**
     * This is one-way: once hwOff is set, nothing in this class clears it, and only the first
     * reason is logged.
     */
    private fun disableHw(why: String) {
        if (hwOff) return
        hwOff = true
        Log.w(TAG, "Hardware-Bitmaps aus, Rueckfall auf Software-Bitmaps ($why)")
    }

    /** Hardware-Bitmaps lassen sich nicht auf einen Software-Canvas zeichnen. */
    private fun isHw(b: Bitmap) = b.config == Bitmap.Config.HARDWARE

    /** Software-Canvas und Hardwarebitmap: nur Hintergrund fuellen statt zu zeichnen. */
    private fun blockedOnSoftwareCanvas(c: Canvas, vararg bs: Bitmap): Boolean {
        // A hardware bitmap cannot be drawn on a software canvas. If the view itself is not
        // accelerated, later decodes also stop producing hardware bitmaps.
        if (!c.isHardwareAccelerated && bs.any { isHw(it) }) {
            if (!isHardwareAccelerated) {
                disableHw("View nicht hardwarebeschleunigt")
            }
            c.drawColor(bgColor)
            return true
        }
        return false
    }

    private val isTv = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    // --- Puffer-Pool fuer Software-Decodes ---
    private val pool = ArrayDeque<Bitmap>()     // freie, mutable Software-Puffer
    private val isDebuggable =
        (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Passenden freien Puffer aus dem Pool holen; null bei leerem Pool.
     *  Unpassende Puffer werden dabei recycelt. */
    private fun obtain(w: Int, h: Int): Bitmap? {
        val stale = ArrayList<Bitmap>()
        val b = synchronized(pool) {
            // removeAll both drops unsuitable buffers and collects them. They are recycled after
            // the lock is released.
            pool.removeAll { (it.width != w || it.height != h || !it.isMutable || it.isRecycled)
                .also { wrong -> if (wrong) stale.add(it) } }
            pool.removeFirstOrNull()
        }
        stale.forEach { it.recycle() }
        return b
    }

    /**
     * Bitmap freigeben, sobald der [PinTracker] es erlaubt: mutable Puffer kommen
     * in den Pool (max. 3), alle anderen werden recycelt.
     */
    private fun release(b: Bitmap) {
        // Bitmaps that the PinTracker still holds are not freed here. The tracker decides when
        // they may go.
        if (b.isRecycled || !pins.requestRelease(b)) return
        // Nur software-decodierte Puffer sind weiterverwendbar; Hardwarebitmaps gehen frei.
        if (b.isMutable) {
            synchronized(pool) {
                // The pool holds at most three mutable buffers. Any surplus is recycled.
                if (pool.size < 3) {
                    pool.addLast(b)
                    return
                }
            }
        }
        b.recycle()
    }

    /** Aufloesung, in der der Server rendert (fuer Tap-Koordinaten). */
    fun setRenderSize(w: Int, h: Int) {
        // A change in render size invalidates the geometry, so any transition is cut short and the
        // target shown.
        if (w != rw || h != rh) abortTransition()
        rw = w; rh = h; invalidate()
    }

    /** Uebergang starten; false, wenn keiner moeglich ist (dann hart umschalten). */
    private fun startTransition(tx: ServerMessage.Transition, d: Decoded, frameTimeNanos: Long): Boolean{
        val from = bmp ?: return false
        val to = d.bitmap
        // A transition needs a current frame of the same epoch and the same pixel size, distinct
        // from the target, plus a non-empty content area and a shown view. Otherwise the switch is
        // hard.
        if (from.isRecycled || to.isRecycled || from === to
            || shownEpoch != d.epoch || from.width != to.width || from.height != to.height
            || contentWidth <= 0 || contentHeight <= 0 || !isShown) return false
        // Both bitmaps are pinned so release() cannot free them while drawTransition still uses
        // them.
        pins.pin(from); pins.pin(to)   // beide Bitmaps bis zum Ende festhalten
        val hud = if (tx.style == TransitionStyle.HUD)
            takeHudPrep(tx, to.width, to.height) else null
        anim = Anim(tx, from, d, bgColor, hud)
        // The first tick runs immediately, so progress is set before the first onDraw of the
        // animation.
        tickTransition(frameTimeNanos)    // ersten Schritt sofort
        return true
    }

    // --- HUD-Uebergang: Painter (inkl. Overlay) im Voraus auf dem Decoder-Thread bauen ---
    private fun prepareHud(tx: ServerMessage.Transition) {
        // An older preparation is dropped first. A HUD painter is only prepared when a current
        // frame exists, because its size comes from that frame.
        hudPrep = null
        val b = bmp ?: return
        if (tx.style != TransitionStyle.HUD || b.isRecycled) return
        val w = b.width; val h = b.height
        val task = FutureTask<HudPainter> {
            HudPainter(w, h, tx)
        }
        hudPrep = HudPrep(tx, w, h, task)
        decoder.execute(task)
    }

    /** Vorbereiteten Painter abholen, falls er zu tx und Groesse passt; sonst synchron bauen. */
    private fun takeHudPrep(tx: ServerMessage.Transition, w: Int, h: Int): HudPainter {
        val p = hudPrep; hudPrep = null
        // The prepared painter is used only for the very same Transition object and the same
        // bitmap size. Otherwise it is cancelled and a new one is built on the UI thread.
        if (p != null && p.tx === tx && p.w == w && p.h == h) {
            try {
                // get() blocks until the single decoder thread has run the task, including any
                // decodes queued ahead of it.
                return p.task.get()
            } catch (e: Exception) {
            }
        } else p?.task?.cancel(false)
        return HudPainter(w, h, tx)
    }

    private fun tickTransition(frameTimeNanos: Long) {
        val a = anim ?: return
        val p = a.clock.progress(frameTimeNanos)
        a.progress = p
        if (a.clock.finished(p)) finishTransition() else {
            invalidate()
            Choreographer.getInstance().postFrameCallback(animTick)
        }
    }

    /** Laufenden oder vorbereiteten Uebergang abbrechen (z.B. bei Layout-/Groessenaenderung). */
    fun abortTransition() {
        arming.clear()
        hudPrep?.task?.cancel(false); hudPrep = null
        if (anim != null) finishTransition()
    }

    /**
     * Animation beenden: Zielbild sofort zeigen, gepinnte Bitmaps freigeben und
     * von den wartenden frames nur das neueste behalten.
     */
    private fun finishTransition() {
        val a = anim ?: return
        // anim is cleared first, so show() and the scheduleShow at the end are not blocked by the
        // running-animation check.
        anim = null
        Choreographer.getInstance().removeFrameCallback(animTick)
        val pinnedNow = pins.unpinAll()
        show(a.d)
        for (r in pinnedNow) {
            // from is usually lastDrawn at this point and is freed through drawnOut after the next
            // draw. The target becomes bmp, so neither may be released here.
            if (r === a.from || r === a.d.bitmap || r === lastDrawn) continue
            release(r)
        }
        // Was waehrend der Animation ueberholt wurde, geht sofort zurueck
        val queued = synchronized(queue) {
            val extra = ArrayList<Decoded>()
            // Only the newest waiting frame survives; everything overtaken during the animation is
            // released.
            while (queue.size > 1) extra += queue.removeFirst()
            extra
        }
        queued.forEach { release(it.bitmap) }
        // Nachruecker direkt anzeigen
        if (synchronized(queue) { queue.isNotEmpty() }) scheduleShow()
    }

    /** Naechste Stufe anstoßen - sequentiell, kein doppelter Callback moeglich */
    private fun scheduleShow() {
        if (anim != null || showScheduled) return   // kein Parallelrennen
        showScheduled = true
        Choreographer.getInstance().postFrameCallback(showNext)
    }

    private fun show(d: Decoded) {
        val prev = bmp
        bmp = d.bitmap
        // Alpha is forced to opaque, so drawColor always covers the view fully.
        bgColor = d.bg or 0xFF000000.toInt()
        shownEpoch = d.epoch
        invalidate()
        // The previous frame is kept if it is still lastDrawn. It is then freed through drawnOut
        // after a later draw.
        if (prev != null && prev !== lastDrawn) release(prev)
    }

    /** Ausgezeichnete frames im naechsten Frame-Callback freigeben. */
    private fun scheduleCleanup() {
        if (cleanupScheduled) return
        cleanupScheduled = true
        Choreographer.getInstance().postFrameCallback(cleanup)
    }

    /** Nicht mehr gezeichnete frames freigeben, ausser dem aktuellen und dem zuletzt gezeichneten. */
    private fun freeDrawnOut() {
        if (drawnOut.isEmpty()) return
        for (r in drawnOut)
            // The current frame and the last drawn frame are never freed here, even if they appear
            // in drawnOut.
            if (r !== bmp && r !== lastDrawn) release(r)
        drawnOut.clear()
    }

    init {
        setBackgroundColor(Color.parseColor("#0E1628"))
        isFocusable = true
        isFocusableInTouchMode = true
        // Cutout-Raender merken (s. contentWidth/Height) + bei Aenderung neu rendern.
        // Zusaetzlich abgerundete Display-Ecken beruecksichtigen.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, wi ->
            val cut = wi.getInsets(WindowInsetsCompat.Type.displayCutout())
            var l = 0; var t = 0; var r = 0; var b = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val ins = wi.toWindowInsets()
                fun rc(pos: Int) = ins?.getRoundedCorner(pos)?.radius ?: 0
                // Anteil des Eckradius, der entlang der Diagonalen ausserhalb liegt (1 - 1/√2).
                l = (max(rc(RoundedCorner.POSITION_TOP_LEFT), rc(RoundedCorner.POSITION_BOTTOM_LEFT)) * 0.2929f).toInt()
                r = (max(rc(RoundedCorner.POSITION_TOP_RIGHT), rc(RoundedCorner.POSITION_BOTTOM_RIGHT)) * 0.2929f).toInt()
                t = (max(rc(RoundedCorner.POSITION_TOP_LEFT), rc(RoundedCorner.POSITION_TOP_RIGHT)) * 0.2929f).toInt()
                b = (max(rc(RoundedCorner.POSITION_BOTTOM_LEFT), rc(RoundedCorner.POSITION_BOTTOM_RIGHT)) * 0.2929f).toInt()
            }
            // Each side uses the larger of the cutout inset and the rounded-corner inset.
            setSafeInsets(max(cut.left, l), max(cut.top, t), max(cut.right, r), max(cut.bottom, b))
            wi
        }
    }

    /** Nutzbare Breite/Hoehe ohne Cutout und abgerundete Ecken. */
    val contentWidth get() = (width - insL - insR).coerceAtLeast(0)
    val contentHeight get() = (height - insT - insB).coerceAtLeast(0)

    private var insL = 0; private var insT = 0; private var insR = 0; private var insB = 0

    var onSizeChangedPx: ((Int, Int) -> Unit)? = null

    private fun setSafeInsets(l: Int, t: Int, r: Int, b: Int) {
        // Unchanged insets return early, so repeated inset dispatches do not abort a running
        // transition.
        if (l == insL && t == insT && r == insR && b == insB) return
        insL = l; insT = t; insR = r; insB = b
        abortTransition()
        invalidate()
        if (contentWidth > 0 && contentHeight > 0) onSizeChangedPx?.invoke(contentWidth, contentHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A size change ends any transition first. The callback then reports the content size
        // without insets, and only when it is non-zero.
        abortTransition()
        super.onSizeChanged(w, h, oldw, oldh)
        if (contentWidth > 0 && contentHeight > 0) onSizeChangedPx?.invoke(contentWidth, contentHeight)
    }
    override fun onDetachedFromWindow() { abortTransition(); super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        // A window that is no longer visible has no vsync to finish the animation, so it is
        // completed immediately.
        if (visibility != VISIBLE) abortTransition()
        super.onWindowVisibilityChanged(visibility)
    }

    override fun onDraw(c: Canvas) {
        anim?.let { drawTransition(c, it); return }
        bmp?.let {
            // das zuletzt gezeichnete frame erst nach diesem Durchlauf freigeben
            if (lastDrawn !== it) {
                // The old lastDrawn is not freed inside onDraw. It is queued and released in the
                // next frame callback.
                lastDrawn?.let { old -> drawnOut.add(old); scheduleCleanup() }
                lastDrawn = it
            }
            if (blockedOnSoftwareCanvas(c, it)) return
            c.drawColor(bgColor)
            // Zero bitmap sizes are raised to 1 before the layout is computed.
            val lay = Letterbox.compute(contentWidth, contentHeight, it.width.coerceAtLeast(1), it.height.coerceAtLeast(1))
            val rect = RectF(
                insL + lay.left, insT + lay.top,
                insL + lay.left + it.width * lay.scale, insT + lay.top + it.height * lay.scale)
            // Bild und Raender in einem Zug: CLAMP-Shader ueber die ganze View
            val sh = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // The shader maps bitmap pixel (0,0) to the top-left of the letterbox rectangle. For
            // example, at scale 2 with rect.left 100, source x 10 lands at view x 120. CLAMP
            // repeats the edge pixels into the margins.
            val m = Matrix().apply { setScale(lay.scale, lay.scale); postTranslate(rect.left, rect.top) }
            sh.setLocalMatrix(m)
            bleedPaint.shader = sh
            // A single rect over the whole view draws the image and the stretched margins
            // together.
            c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bleedPaint)
        }
    }

    private fun box(c: Canvas, p: Paint, x0: Float, y0: Float, x1: Float, y1: Float) {
        // Empty or inverted boxes, such as a seam outside the view, are skipped.
        if (x1 > x0 && y1 > y0) c.drawRect(x0, y0, x1, y1, p)
    }

    /** Im Bereich xl..xr die Streifen ausserhalb des Bildrechtecks (rl, rt, rr, rb) fuellen. */
    private fun strips(c: Canvas, p: Paint, xl: Float, xr: Float,
                       rl: Float, rt: Float, rr: Float, rb: Float, w: Float, h: Float) {
        box(c, p, xl, 0f, xr, rt)        // oben
        box(c, p, xl, rb, xr, h)         // unten
        // The left and right strips are limited to the image's vertical extent, which is clamped
        // to the view, so they do not overlap the top and bottom strips.
        val y0 = max(rt, 0f); val y1 = min(rb, h)
        box(c, p, xl, y0, min(xr, rl), y1)   // links
        box(c, p, max(xl, rr), y0, xr, y1)   // rechts
    }

    /** Raender einer Seite (xl..xr) des HUD-Uebergangs: alte Seite mit dem alten
     *  Shader und abgedunkelt, neue Seite mit dem neuen Shader. */
    private fun hudSide(c: Canvas, a: Anim, xl: Float, xr: Float, old: Boolean,
                        rl: Float, rt: Float, rr: Float, rb: Float, w: Float, h: Float) {
        if (xr <= xl) return
        bleedPaint.shader = if (old) a.fromShader else a.toShader
        strips(c, bleedPaint, xl, xr, rl, rt, rr, rb, w, h)
        if (old) strips(c, marginShade, xl, xr, rl, rt, rr, rb, w, h)   // alte Seite abdunkeln
    }

    private fun drawTransition(c: Canvas, a: Anim) {
        val from = a.from; val to = a.d.bitmap
        if (from.isRecycled || to.isRecycled) return
        val bw = from.width; val bh = from.height
        val tx = a.tx
        val t = TransitionMath.eased(tx.style, a.progress)

        // das bisher gezeichnete frame erst freigeben, wenn es nicht mehr gezeichnet wird
        if (lastDrawn !== from) {
            lastDrawn?.let { old -> drawnOut.add(old); scheduleCleanup() }
            lastDrawn = from
        }
        if (blockedOnSoftwareCanvas(c, from, to)) return

        val lay = Letterbox.compute(contentWidth, contentHeight, bw.coerceAtLeast(1), bh.coerceAtLeast(1))

        // Randfuellung: Shader je Animation, Matrix nur bei geaenderter Lage neu setzen.
        if (a.shaderScale != lay.scale || a.shaderLeft != insL + lay.left || a.shaderTop != insT + lay.top) {
            a.shaderScale = lay.scale; a.shaderLeft = insL + lay.left; a.shaderTop = insT + lay.top
            bleedMatrix.setScale(lay.scale, lay.scale); bleedMatrix.postTranslate(a.shaderLeft, a.shaderTop)
            a.fromShader.setLocalMatrix(bleedMatrix); a.toShader.setLocalMatrix(bleedMatrix)
        }

        val pw = width.toFloat(); val ph = height.toFloat()
        val rl = a.shaderLeft; val rt = a.shaderTop
        val rr = rl + bw * lay.scale; val rb = rt + bh * lay.scale

        // 1) Raender ausserhalb des Bildes mit gestreckten Bildkanten fuellen.
        when (tx.style) {
            TransitionStyle.FADE -> {
                bleedPaint.shader = a.fromShader
                strips(c, bleedPaint, 0f, pw, rl, rt, rr, rb, pw, ph)
                if (t > 0.0) {
                    bleedToPaint.shader = a.toShader
                    bleedToPaint.alpha = TransitionMath.fadeAlpha(t)
                    strips(c, bleedToPaint, 0f, pw, rl, rt, rr, rb, pw, ph)
                }
            }
            TransitionStyle.SLIDE -> {
                // Beide Shader um den jeweiligen Bildversatz verschieben
                val g = TransitionMath.slide(bw, tx.dir, t)
                // A dir of 0 or more puts the old image left of the seam and the new one right of
                // it. A negative dir swaps the sides.
                val fromLeft = tx.dir >= 0
                val seam = a.shaderLeft + (if (fromLeft) g.newDstLeft else g.oldDstLeft) * lay.scale
                val leftShader = if (fromLeft) a.fromShader else a.toShader
                val rightShader = if (fromLeft) a.toShader else a.fromShader
                val loDstLeft = if (fromLeft) g.oldDstLeft else g.newDstLeft
                val loSrcLeft = if (fromLeft) g.oldSrcLeft else g.newSrcLeft
                val loOffset = loDstLeft - loSrcLeft
                val hiDstLeft = if (fromLeft) g.newDstLeft else g.oldDstLeft
                val hiSrcLeft = if (fromLeft) g.newSrcLeft else g.oldSrcLeft
                val hiOffset = hiDstLeft - hiSrcLeft
                bleedMatrix.setScale(lay.scale, lay.scale)
                bleedMatrix.postTranslate(a.shaderLeft + loOffset * lay.scale, a.shaderTop)
                leftShader.setLocalMatrix(bleedMatrix)
                bleedMatrix.setScale(lay.scale, lay.scale)
                bleedMatrix.postTranslate(a.shaderLeft + hiOffset * lay.scale, a.shaderTop)
                rightShader.setLocalMatrix(bleedMatrix)
                // SLIDE moves the shader matrices away from the plain layout. NaN forces the
                // shared block above to set them again next frame.
                a.shaderScale = Float.NaN
                // Links und rechts der Naht je ein Shader
                bleedPaint.shader = leftShader
                strips(c, bleedPaint, 0f, seam, rl, rt, rr, rb, pw, ph)
                bleedPaint.shader = rightShader
                strips(c, bleedPaint, seam, pw, rl, rt, rr, rb, pw, ph)
            }
            TransitionStyle.HUD -> {
                val g = TransitionMath.hud(bw, bh, t, tx.dir)
                val seam = a.shaderLeft + g.line * lay.scale
                val fromLeft = tx.dir >= 0
                marginShade.color = tx.shade or 0xFF000000.toInt()
                marginShade.alpha = (g.shadeAlpha * 255 + 0.5).toInt()
                hudSide(c, a, 0f, seam, fromLeft, rl, rt, rr, rb, pw, ph)
                hudSide(c, a, seam, pw, !fromLeft, rl, rt, rr, rb, pw, ph)
            }
        }

        // 2) Das Bild selbst, im Letterbox-Rechteck
        c.save()
        c.translate(insL + lay.left, insT + lay.top)
        c.scale(lay.scale, lay.scale)
        // The clip keeps slide and HUD spans inside the image rectangle. The margins are handled
        // by the strips above.
        c.clipRect(0f, 0f, bw.toFloat(), bh.toFloat())
        when (tx.style) {
            TransitionStyle.FADE -> {
                animPaint.alpha = 255; c.drawBitmap(from, 0f, 0f, animPaint)
                animPaint.alpha = TransitionMath.fadeAlpha(t); c.drawBitmap(to, 0f, 0f, animPaint)
                animPaint.alpha = 255
            }
            TransitionStyle.SLIDE -> {
                val g = TransitionMath.slide(bw, tx.dir, t)
                // The slide geometry can produce empty spans at the start and end; drawing them is
                // skipped.
                if (g.oldSrcRight > g.oldSrcLeft)   // leere Spannen auslassen
                {
                    srcR.set(g.oldSrcLeft, 0, g.oldSrcRight, bh)
                    dstR.set(g.oldDstLeft, 0, g.oldDstLeft + (g.oldSrcRight - g.oldSrcLeft), bh)
                    c.drawBitmap(from, srcR, dstR, animPaint)
                }
                if (g.newSrcRight > g.newSrcLeft) {
                    srcR.set(g.newSrcLeft, 0, g.newSrcRight, bh)
                    dstR.set(g.newDstLeft, 0, g.newDstLeft + (g.newSrcRight - g.newSrcLeft), bh)
                    c.drawBitmap(to, srcR, dstR, animPaint)
                }
            }
            TransitionStyle.HUD -> a.hud?.draw(
                c, from, to, TransitionMath.hud(bw, bh, t, tx.dir), t, animPaint)
        }
        c.restore()
    }

    // --- Berührung: kurzer Tap ohne Ziehen -> Koordinaten im Server-Render ---
    private var downX = 0f
    private var downY = 0f
    private var swiped = false
    private val slop = 16f * resources.displayMetrics.density
    private val swipeMinDistance = 64f * resources.displayMetrics.density
    private val swipeMinVelocity = 400f * resources.displayMetrics.density
    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            val dir = SwipeClassifier.classify(
                e2.x - downX, e2.y - downY, vx,
                swipeMinDistance, swipeMinVelocity) ?: return false
            swiped = true
            onSwipe?.invoke(dir)
            return true
        }
    })

    var onTouchRender: ((Int, Int) -> Unit)? = null
    var onSwipe: ((SwipeDir) -> Unit)? = null
    private var rw = 480; private var rh = 320

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Each gesture starts fresh from its own down point.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) { downX = e.x; downY = e.y; swiped = false }
        gestures.onTouchEvent(e)
        // A tap must move less than 16 dp on both axes and must not already have fired a swipe.
        if (e.actionMasked == MotionEvent.ACTION_UP && !swiped
            && abs(e.x - downX) < slop && abs(e.y - downY) < slop) {
            val b = bmp ?: return true
            // Taps are only mapped when the shown frame belongs to the current epoch and matches
            // the render size. Otherwise the coordinates would refer to another image.
            if (shownEpoch != epoch) return true   // gezeigtes Bild gehoert zu einer alten Epoche
            if (b.width != rw || b.height != rh) return true
            // Tap auf den Rand liefert keine Koordinaten
            Letterbox.compute(contentWidth, contentHeight, rw, rh)
                .toRender(e.x - insL, e.y - insT)?.let { (rx, ry) -> onTouchRender?.invoke(rx, ry) }
            performClick()
        }
        return true
    }

    override fun performClick() = super.performClick()

    /**
     * D-Pad-Richtungen als Wisch melden; weitere Tasten werden ohne Aktion verbraucht.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        DpadNavigation.toSwipe(keyCode)?.let {
            if (event.repeatCount == 0) onSwipe?.invoke(it)   // nur beim ersten Druck, nicht bei Wiederholung
            return true
        }
        if (DpadNavigation.isConsumedWithoutAction(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Keys handled in onKeyDown are also consumed on key-up, so the up event does not reach
        // other handlers.
        if (DpadNavigation.toSwipe(keyCode) != null || DpadNavigation.isConsumedWithoutAction(keyCode)) return true
        return super.onKeyUp(keyCode, event)
    }

    private companion object {
        const val HW_MIN_PIXELS = 1_500_000L
        const val TAG = "FrameView"
    }

    // --- Zeichenwerkzeuge fuer Uebergaenge ---
    private val bleedMatrix = Matrix()
    private val marginShade = Paint()          // Abdunklung der alten Seite
    private val bleedToPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val animPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val srcR = Rect(); private val dstR = Rect()

    /** Statisches HUD-Overlay (Scanlines + Raster), zwischengespeichert je Groesse und Farben. */
    private object HudOverlay {
        private var bmp: Bitmap? = null
        private var key = ""

        @Synchronized
        fun get(bw: Int, bh: Int, tx: ServerMessage.Transition, g0: TransitionMath.HudGeometry): Bitmap {
            // The cache holds one entry shared by all instances and is rebuilt when size or
            // colours change. @Synchronized covers builds from both the decoder and UI threads.
            val k = "$bw,$bh,${tx.shade},${tx.accent}"
            val cached = bmp
            if (cached != null && k == key && !cached.isRecycled) return cached
            val out = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // Scanlines: jede dritte Zeile in der Schattenfarbe
            val scan = Bitmap.createBitmap(1, 3, Bitmap.Config.ARGB_8888)
            scan.setPixel(0, 0, tx.shade or 0xFF000000.toInt())
            scan.setPixel(0, 1, 0)
            scan.setPixel(0, 2, 0)
            val scanPaint = Paint()
            scanPaint.shader = BitmapShader(scan, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            scanPaint.alpha = (g0.scanExtraAlpha * 255 + 0.5).toInt()
            val w = bw.toFloat()
            val h = bh.toFloat()
            canvas.drawRect(0f, 0f, w, h, scanPaint)
            // Raster im Abstand g0.grid
            val pts = ArrayList<Float>()
            var y = 0
            while (y < bh) {
                // Adding 0.5 centres each 1-pixel line on a pixel row or column. g0.grid must be
                // greater than 0, or these loops never end.
                val fy = y + 0.5f
                pts += 0f; pts += fy; pts += w; pts += fy
                y += g0.grid
            }
            var x = 0
            while (x < bw) {
                val fx = x + 0.5f
                pts += fx; pts += 0f; pts += fx; pts += h
                x += g0.grid
            }
            val lines = pts.toFloatArray()
            val gridPaint = Paint().apply {
                color = tx.accent
                alpha = 40
                strokeWidth = 1f
                style = Paint.Style.STROKE
            }
            canvas.drawLines(lines, gridPaint)
            out.prepareToDraw()
            key = k
            bmp = out
            return out
        }
    }

    /** Zeichnet den HUD-Uebergang: Scanner-Linie mit Glow, Nachleuchten und Klammern. */
    private class HudPainter(bw: Int, bh: Int, tx: ServerMessage.Transition) {
        private val g0 = TransitionMath.hud(bw, bh, 0.0, tx.dir)
        private val back = g0.back
        private val glowM = Matrix()
        private val afterM = Matrix()
        /**
         * The overlay is built from the geometry at progress 0, so it does not change during the
         * animation.
         */
        private val overlay = HudOverlay.get(bw, bh, tx, g0)
        // vorgefertigte Abdunklungsfilter je Alpha-Stufe
        private val shadeFilters = arrayOfNulls<ColorFilter>(256)
        private val fromPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val rr = Rect()
        private val glowPaint = Paint()
        private val afterPaint = Paint()
        private val corePaint = Paint().apply {
            // For example, accent channel 0 becomes 90 and channel 255 stays 255.
            val mix = 0.3515625f
            // Akzentfarbe anteilig zu Weiss aufhellen
            fun m(shift: Int) = ((tx.accent shr shift and 0xff) * (1 - mix) + 255 * mix + 0.5f).toInt()
            color = Color.rgb(m(16), m(8), m(0))
        }
        private val bracketPaint = Paint().apply {
            color = tx.accent2
            alpha = 235
        }
        private val glowShader: LinearGradient
        private val afterShader: LinearGradient

        init {
            // Glow: in der Mitte voll, zu beiden Seiten quadratisch auslaufend
            val glowColors = IntArray(9)
            val glowPos = FloatArray(9)
            for (i in 0..8) {
                // v rises linearly from 0 at the ends to 1 at the centre. Alpha is v², so at i =
                // 2, v is 0.5 and alpha is 64.
                val v = 1.0 - abs(i * 2.0 / 8 - 1.0)
                glowColors[i] = (tx.accent and 0xFFFFFF) or ((v * v * 255 + 0.5).toInt() shl 24)
                glowPos[i] = i / 8f
            }
            // The gradient spans -glow..glow around 0 and is moved to the line position in draw().
            glowShader = LinearGradient(-g0.glow.toFloat(), 0f, g0.glow.toFloat(), 0f, glowColors, glowPos,
                Shader.TileMode.CLAMP)
            // Nachleuchten: von voll auf 0 quadratisch abfallend
            val afterColors = IntArray(9)
            val afterPos = FloatArray(9)
            for (i in 0..8) {
                // For example, at i = 4, v is 0.5 and alpha is 64; at i = 8, alpha is 0.
                val v = 1.0 - i / 8.0
                afterColors[i] = ((v * v * 255 + 0.5).toInt() shl 24) or (tx.accent2 and 0xFFFFFF)
                afterPos[i] = i / 8f
            }
            afterShader = LinearGradient(0f, 0f, g0.trail.toFloat(), 0f, afterColors, afterPos,
                Shader.TileMode.CLAMP)
            glowPaint.shader = glowShader
            afterPaint.shader = afterShader
            val shade = tx.shade and 0xFFFFFF
            // SRC_ATOP tints only where the bitmap has pixels. Filters exist for alpha 1..117, and
            // the other slots are null.
            for (i in 1..117) {
                shadeFilters[i] = PorterDuffColorFilter((i shl 24) or shade, PorterDuff.Mode.SRC_ATOP)
            }
        }

        fun draw(c: Canvas, from: Bitmap, to: Bitmap, g: TransitionMath.HudGeometry, eased: Double,
                 bmpPaint: Paint) {
            val h = g.height.toFloat()
            if (g.newHi > g.newLo) {
                rr.set(g.newLo, 0, g.newHi, g.height)
                // The source and destination rects are the same because the canvas is already
                // scaled to bitmap space.
                c.drawBitmap(to, rr, rr, bmpPaint)
            }
            if (g.oldHi > g.oldLo) {
                rr.set(g.oldLo, 0, g.oldHi, g.height)
                val shadeA = (g.shadeAlpha * 255 + 0.5).toInt().coerceIn(0, 255)
                fromPaint.colorFilter = if (shadeA > 0) shadeFilters[shadeA] else null
                c.drawBitmap(from, rr, rr, fromPaint)
                c.drawBitmap(overlay, rr, rr, bmpPaint)
            }
            val x = g.line.toFloat()
            // Nachleuchten hinter der Linie
            afterM.setScale(back.toFloat(), 1f)
            afterM.postTranslate(x, 0f)
            afterShader.setLocalMatrix(afterM)
            afterPaint.alpha = (g.afterglowAlpha * 255 + 0.5).toInt()
            val trailEnd = back * g.trail + x
            c.drawRect(min(x, trailEnd), 0f, max(x, trailEnd), h, afterPaint)
            // Glow und Kern der Linie
            glowM.setTranslate(x, 0f)
            glowShader.setLocalMatrix(glowM)
            c.drawRect(x - g.glow, 0f, x + g.glow, h, glowPaint)
            // The core line is 2 bitmap pixels wide, centred on x.
            c.drawRect(x - 1f, 0f, x + 1f, h, corePaint)
            // Klammern oben und unten
            val inner = x - back * g.glow
            val outer = x - back * (g.glow + g.bracketLen)
            val stem = x - back * (g.glow + g.bracketLen - g.bracketThick)
            val pad = g.bracketPad.toFloat()
            val thick = g.bracketThick.toFloat()
            val len = g.bracketLen.toFloat()
            c.drawRect(min(inner, outer), pad, max(inner, outer), pad + thick, bracketPaint)
            c.drawRect(min(stem, outer), pad, max(stem, outer), pad + len, bracketPaint)
            val bottom = h - pad
            c.drawRect(min(inner, outer), bottom - thick, max(inner, outer), bottom, bracketPaint)
            c.drawRect(min(stem, outer), bottom - len, max(stem, outer), bottom, bracketPaint)
        }
    }
}
