/*
 * Runs StandbyService under Robolectric against the PC process named in the renvodor.pc property,
 * with discovery driven by hand through the NsdManager shadow. Each test pairs through Store,
 * starts the service with a ServiceController, and polls with runUntil, which advances the main
 * looper in fake time while the real network round trips happen. The tests cover the foreground
 * notification, opening DisplayActivity directly or through a notification depending on the
 * overlay permission, and closing and locking once the PC goes silent, except for a display the
 * user started.
 */
package de.renvodor.display

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper

import de.renvodor.display.protocol.Protocol

import java.net.InetAddress
import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/** Auto mode against the stand-in PC (stubs/), which build/test.sh starts and names in renvodor.pc. */
@RunWith(RobolectricTestRunner::class)
class StandbyServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val pc = standInPc
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var service: ServiceController<StandbyService>? = null

    @After
    fun stop() { service?.destroy() }

    private fun pair(port: Int = pc.port) {
        // The fingerprint comes from the PC's own URI so that the TLS pin matches, and port lets a
        // test point at a port where nothing listens.
        store.savePairing(Store.Pairing("Studio", pc.host, port, pc.fingerprint, "k1"))
        store.autoMode = true
    }

    /**
     * Delivers a start command with startId 1 and returns the live service instance.
     */
    private fun startService(): StandbyService =
        Robolectric.buildService(StandbyService::class.java).also { service = it }.create().startCommand(0, 1).get()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun autoModeRunsTheForegroundServiceWhileAPcIsPaired() {
        store.autoMode = true
        // Auto mode alone, with nothing paired, starts no service.
        StandbyService.sync(app)
        assertEquals(null, shadowOf(app).nextStartedService)
        pair()
        StandbyService.sync(app)
        assertEquals(StandbyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val s = startService()
        val n = shadowOf(s).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_standby), n.text())
        assertEquals(app.getString(R.string.notif_channel_standby), notifications.getNotificationChannel(n.channelId).name)
        store.autoMode = false
        StandbyService.sync(app)
        assertEquals(StandbyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Once auto mode is off, a later start command makes the service stop itself.
        s.onStartCommand(null, 0, 2)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test
    fun pcAnsweringProbesOpensTheDisplayAsAutoStart() {
        pair()
        // With the overlay permission the service starts the activity itself, marked with the auto
        // extra.
        ShadowSettings.setCanDrawOverlays(true)
        startService()
        runUntil("display opened") { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(DisplayActivity::class.java.name, i.component!!.className)
        assertTrue(i.getBooleanExtra("auto", false))
    }

    @Test
    fun withoutOverlayRightANotificationOpensTheDisplay() {
        pair()
        ShadowSettings.setCanDrawOverlays(false)
        startService()
        // The alert is found by its text, and it must sit on its own channel and open the display
        // only when tapped, since no activity is started directly.
        val alert = { shadowOf(notifications).allNotifications.firstOrNull { it.text() == app.getString(R.string.notif_open) } }
        runUntil("alert") { alert() != null }
        assertEquals(app.getString(R.string.notif_channel_alert), notifications.getNotificationChannel(alert()!!.channelId).name)
        val open = shadowOf(alert()!!.contentIntent).savedIntent
        assertEquals(DisplayActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("auto", false))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    /** The PC is seen over mDNS at a port where nothing answers, then lost: probes fail from then on. */
    private fun seeThenLose(display: () -> DisplayActivity): DisplayActivity {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // locked() later reads the keyguard, and the service can lock it only through this admin
        // component.
        shadowOf(dpm).setActiveAdmin(ScreenAdmin.component(app))
        pair(port = pc.port + 1)
        val shown = display()
        ShadowSettings.setCanDrawOverlays(true)
        startService()
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // single() fails unless exactly one discovery listener is registered for the service type.
        val browse = nsd.getDiscoveryListeners(Protocol.SERVICE_TYPE)!!.single()
        val seen = NsdServiceInfo().apply { serviceName = "Studio"; serviceType = Protocol.SERVICE_TYPE }
        browse.onServiceFound(seen)
        // Host and port are set only before resolving, as a resolve answer would carry them.
        seen.host = InetAddress.getByName(pc.host); seen.port = pc.port + 1
        nsd.getResolveListeners(seen)!!.single().onServiceResolved(seen)
        // Taking the started intent waits until the service has acted on the sighting, with the
        // probes to port + 1 refused.
        runUntil("seen") { shadowOf(app).nextStartedActivity != null }
        browse.onServiceLost(seen)
        return shown
    }

    private fun locked() = (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    private fun autoDisplay() = Robolectric.buildActivity(DisplayActivity::class.java,
        Intent(app, DisplayActivity::class.java).putExtra("auto", true)).setup()

    @Test
    fun silentPcPastTheGraceWindowClosesTheAutoDisplayAndLocksTheScreen() {
        val shown = seeThenLose { autoDisplay().get() }
        var seconds = 0
        // Each loop step idles one fake second and counts it, so seconds tracks the fake time that
        // elapsed until the display finished.
        runUntil("closed", Duration.ofSeconds(1)) { seconds++; shown.isFinishing }
        // two refused probes make the PC absent; StandbyPresence then waits out its 20 s grace window
        assertTrue("closed after $seconds s", seconds >= 19)
        // The auto close also locks the screen through the device admin.
        assertTrue(locked())
    }

    @Test
    fun aDisplayTheUserStartedIsNotClosed() {
        // opened by auto mode, then started by hand: the manual start owns the session
        val shown = seeThenLose { autoDisplay().newIntent(Intent(app, DisplayActivity::class.java)).get() }
        // Forty fake seconds, twice the 20 s grace window, pass without the display closing or the
        // screen locking.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        assertFalse(shown.isFinishing)
        assertFalse(locked())
    }
}
