package de.renvodor.display

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView

import com.google.zxing.client.android.Intents

import de.renvodor.display.protocol.Protocol

import java.net.InetAddress
import java.time.Duration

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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)

    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun feature(name: String) = shadowOf(app.packageManager).setSystemFeature(name, true)

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun Activity.withText(res: Int): TextView? =
        views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text == getString(res) && it.isShown }

    private fun Activity.click(res: Int) = assertTrue(withText(res)!!.performClick())

    private fun Activity.fields() = views(window.decorView).filterIsInstance<EditText>()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun startScreenOpensFromTheLauncherEntryWithAllSections() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val a = start(launch)
        for (res in listOf(R.string.info_no_camera, R.string.section_found, R.string.found_none, R.string.section_manual,
            R.string.section_orientation, R.string.section_launcher, R.string.setting_boot, R.string.section_auto,
            R.string.btn_perm_overlay, R.string.btn_perm_admin, R.string.btn_perm_battery))
            assertTrue(app.getString(res), a.withText(res) != null)
        // nothing paired: neither "connect last" nor "forget"
        assertNull(a.withText(R.string.btn_forget))
        assertNull(a.withText(R.string.btn_scan))
        feature(PackageManager.FEATURE_CAMERA_ANY)
        assertTrue(start().withText(R.string.btn_scan) != null)
    }

    @Test
    fun foundListShowsEveryResolvedPcAndATapFillsHostAndPort() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = screen.get()
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val browse = nsd.getDiscoveryListeners(Protocol.SERVICE_TYPE)!!.single()
        val pcs = listOf("Studio" to "10.0.0.5", "Office" to "192.168.1.7").map { (name, ip) ->
            NsdServiceInfo().apply { serviceName = name; serviceType = Protocol.SERVICE_TYPE }.also {
                browse.onServiceFound(it)
                if (name == "Office") {
                    // before Android 14 one resolve runs at a time: a busy resolver is asked again
                    val busy = nsd.getResolveListeners(it)!!.single()
                    busy.onResolveFailed(it, NsdManager.FAILURE_ALREADY_ACTIVE)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                    assertTrue(nsd.getResolveListeners(it)!!.last() !== busy)
                }
                it.host = InetAddress.getByName(ip); it.port = 8777
                nsd.getResolveListeners(it)!!.last().onServiceResolved(it)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.withText(R.string.found_none) == null)
        val buttons = views(a.window.decorView).filterIsInstance<Button>().map { it.text.toString() }
        assertTrue(buttons.containsAll(listOf("Studio  (10.0.0.5:8777)", "Office  (192.168.1.7:8777)")))
        val (host, port) = a.fields()
        port.setText("")
        views(a.window.decorView).filterIsInstance<Button>().first { it.text.startsWith("Office") }.performClick()
        assertEquals("192.168.1.7", host.text.toString())
        assertEquals("8777", port.text.toString())
        pcs.forEach { browse.onServiceLost(it); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(a.withText(R.string.found_none) != null)
        // leaving the screen ends the browse
        screen.pause().stop()
        assertTrue(nsd.getDiscoveryListeners(Protocol.SERVICE_TYPE).isNullOrEmpty())
    }

    @Test
    fun tvHidesOrientationAndAdmin() {
        feature(PackageManager.FEATURE_LEANBACK)
        val a = start()
        assertNull(a.withText(R.string.section_orientation))
        assertNull(a.withText(R.string.btn_perm_admin))
        assertTrue(a.withText(R.string.btn_perm_battery) != null)
    }

    @Test
    fun manualPairingOpensTheDisplayAndRefusesBadInput() {
        val a = start()
        val (host, port, pin) = a.fields()
        host.setText("192.168.1.20"); port.setText("8777"); pin.setText("")
        a.click(R.string.btn_manual_pair)
        assertEquals(app.getString(R.string.err_input), toast())
        assertNull(shadowOf(a).nextStartedActivity)
        pin.setText("123456")
        a.click(R.string.btn_manual_pair)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DisplayActivity::class.java.name, i.component!!.className)
        assertEquals("192.168.1.20", i.getStringExtra("host"))
        assertEquals(8777, i.getIntExtra("port", 0))
        assertEquals("123456", i.getStringExtra("pin"))
        assertEquals("192.168.1.20", i.getStringExtra("name"))
        assertFalse(i.hasExtra("fp"))
        host.setText("8.8.8.8")
        a.click(R.string.btn_manual_pair)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    private fun scan(a: MainActivity, contents: String) {
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        a.click(R.string.btn_scan)
        val scanner = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).clearNextStartedActivities()
        shadowOf(a).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    @Test
    fun qrCodeOpensTheDisplayWithItsFingerprint() {
        feature(PackageManager.FEATURE_CAMERA_ANY)
        val a = start()
        val fp = "ab".repeat(32)
        scan(a, "renvodor://pair?host=10.0.0.5&port=9000&fp=${fp.uppercase()}&pin=654321")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DisplayActivity::class.java.name, i.component!!.className)
        assertEquals("10.0.0.5", i.getStringExtra("host"))
        assertEquals(9000, i.getIntExtra("port", 0))
        assertEquals(fp, i.getStringExtra("fp"))
        assertEquals("654321", i.getStringExtra("pin"))
        scan(a, "renvodor://pair?host=10.0.0.5&fp=$fp&pin=65432")
        assertEquals(app.getString(R.string.err_qr_invalid), toast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun refusedCameraShowsErrCamera() {
        feature(PackageManager.FEATURE_CAMERA_ANY)
        val a = start()
        a.click(R.string.btn_scan)
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, req.requestedPermissions.single())
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.err_camera), toast())
    }

    @Test
    fun orientationIsStoredAndForgetClearsPairingAndSwitches() {
        store.savePairing(Store.Pairing("Studio", "10.0.0.5", 8777, "ab".repeat(32), "k1"))
        store.launcherMode = true; store.bootStart = true
        val a = start()
        (a.withText(R.string.orient_portrait) as RadioButton).performClick()
        assertEquals("portrait", store.orientation)
        a.click(R.string.btn_forget)
        assertNull(store.paired())
        assertFalse(store.launcherMode || store.bootStart || store.autoMode)
        val switches = views(a.window.decorView).filterIsInstance<Switch>()
        assertTrue(switches.isNotEmpty() && switches.none { it.isChecked })
        assertNull(a.withText(R.string.btn_forget))
        assertEquals("portrait", store.orientation)
    }

    @Test
    fun connectLastReconnectsToTheStoredPairing() {
        store.savePairing(Store.Pairing("Studio", "10.0.0.5", 8777, "ab".repeat(32), "k1"))
        val a = start()
        val last = views(a.window.decorView).filterIsInstance<Button>()
            .first { it.text == app.getString(R.string.btn_connect_last, "Studio") }
        last.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DisplayActivity::class.java.name, i.component!!.className)
        assertFalse(i.hasExtra("host") || i.hasExtra("pin"))
    }

    @Test
    fun homeOpensTheDisplayOnlyInLauncherMode() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        store.savePairing(Store.Pairing("Studio", "10.0.0.5", 8777, "ab".repeat(32), "k1"))
        assertNull(shadowOf(start(home)).nextStartedActivity)
        val a = start()
        a.withText(R.string.setting_launcher)!!.performClick()
        assertTrue(store.launcherMode)
        // switching it on opens HOME, so that the app can be chosen as home
        assertTrue(shadowOf(a).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        val shown = shadowOf(start(home)).nextStartedActivity
        assertEquals(DisplayActivity::class.java.name, shown.component!!.className)
        assertFalse(shown.hasExtra("host"))
        val resolved = app.packageManager.queryIntentActivities(home, 0).map { it.activityInfo.name }
        assertTrue(MainActivity::class.java.name in resolved)
    }

    @Test
    fun permissionButtonsOpenTheirSettingsOrShowErrSettings() {
        val a = start()
        a.click(R.string.btn_perm_overlay)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        a.click(R.string.btn_perm_admin)
        val admin = shadowOf(a).nextStartedActivity
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.action)
        assertEquals(ScreenAdmin.component(app),
            admin.getParcelableExtra<android.content.ComponentName>(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        shadowOf(a.application).checkActivities(true)
        a.click(R.string.btn_perm_battery)
        assertEquals(app.getString(R.string.err_settings), toast())
    }
}
