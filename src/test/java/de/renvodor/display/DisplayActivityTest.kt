package de.renvodor.display

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog


import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sessions against the stand-in PC (stubs/), which build/test.sh starts and names in renvodor.pc. */
@RunWith(RobolectricTestRunner::class)
class DisplayActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val pc = standInPc
    private val log = standInPcLog
    private val started = ArrayList<ActivityController<DisplayActivity>>()

    @After
    fun leave() = started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    private fun start(vararg extras: Pair<String, Any>): DisplayActivity {
        val i = Intent(app, DisplayActivity::class.java)
        for ((k, v) in extras) if (v is Int) i.putExtra(k, v) else i.putExtra(k, v as String)
        return Robolectric.buildActivity(DisplayActivity::class.java, i).also { started += it }.setup().get()
    }

    private fun qrStart(pin: String = pc.pin, fp: String = pc.fingerprint) =
        start("host" to pc.host, "port" to pc.port, "fp" to fp, "pin" to pin, "name" to "Studio")

    private fun logSize() = log.readLines().size
    private fun logSince(mark: Int) = log.readLines().drop(mark)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun DisplayActivity.root() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun DisplayActivity.frame() = root().getChildAt(0) as FrameView
    private fun DisplayActivity.status() = root().getChildAt(1) as TextView
    private fun DisplayActivity.framesShown() = status().visibility == View.GONE

    @Test
    fun qrStartPairsStoresTheKeyAndShowsFrames() {
        val a = qrStart()
        runUntil("paired") { store.paired() != null }
        val p = store.paired()!!
        assertEquals(listOf("Studio", pc.host, pc.port, pc.fingerprint), listOf(p.name, p.host, p.port, p.fingerprint))
        assertTrue(p.key.isNotEmpty())
        assertEquals(app.getString(R.string.paired_ok), toast())
        runUntil("frames") { a.framesShown() }
    }

    @Test
    fun manualStartPairsOnlyAfterTrust() {
        val mark = logSize()
        val a = start("host" to pc.host, "port" to pc.port, "pin" to pc.pin, "name" to pc.host)
        assertEquals(app.getString(R.string.status_pairing), a.status().text)
        runUntil("trust dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(pc.fingerprint in dlg.findViewById<TextView>(android.R.id.message)!!.text)
        SystemClock.sleep(300)
        assertTrue(logSince(mark).none { it.startsWith("hello") })
        assertNull(store.paired())
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil("paired") { store.paired() != null }
        assertEquals(pc.fingerprint, store.paired()!!.fingerprint)
        runUntil("frames") { a.framesShown() }
    }

    @Test
    fun noExtrasReconnectsWithTheStoredKeyAndPinnedFingerprint() {
        qrStart()
        runUntil("paired") { store.paired() != null }
        started.single().pause().stop().destroy()
        val mark = logSize()
        val a = start()
        runUntil("frames") { a.framesShown() }
        assertEquals(listOf("hello ${android.os.Build.MODEL} key"), logSince(mark).filter { it.startsWith("hello") })
    }

    @Test
    fun wrongPinEndsInErrServer() {
        val a = qrStart(pin = "%06d".format((pc.pin.toInt() + 1) % 1_000_000))
        runUntil("err_server") { toast() == app.getString(R.string.err_server) }
        assertEquals(app.getString(R.string.status_idle), a.status().text)
        assertNull(store.paired())
    }

    @Test
    fun wrongFingerprintEndsInErrCertWithoutRetry() {
        val a = qrStart(fp = "00".repeat(32))
        runUntil("err_cert") { toast() == app.getString(R.string.err_cert) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(app.getString(R.string.status_idle), a.status().text)
        assertNull(store.paired())
    }

    @Test
    fun tapsReachThePcInRenderCoordinatesAndDpadTurnsThePage() {
        val a = qrStart()
        runUntil("frames") { a.framesShown() }
        val f = a.frame()
        val mark = logSize()
        runUntil("touch") {
            val t = SystemClock.uptimeMillis()
            f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, f.width / 2f, f.height / 2f, 0))
            f.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, f.width / 2f, f.height / 2f, 0))
            logSince(mark).any { it.startsWith("touch") }
        }
        // the render size is the view's size, so the centre maps onto the centre
        assertEquals("touch ${f.width / 2} ${f.height / 2}", logSince(mark).first { it.startsWith("touch") })
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        runUntil("page turned") { "page 2" in logSince(mark) }
    }

    @Test
    fun storedOrientationIsAppliedButTvStaysLandscape() {
        store.orientation = "portrait"
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, qrStart().requestedOrientation)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val tv = qrStart()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tv.requestedOrientation)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tv_dpad_hint)))
        assertFalse(tv.isFinishing)
    }
}
