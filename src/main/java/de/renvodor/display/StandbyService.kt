package de.renvodor.display

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.ContextCompat

import de.renvodor.display.protocol.ProbePolicy
import de.renvodor.display.protocol.RetryBackoff
import de.renvodor.display.protocol.StandbyPresence

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

/**
 * Auto-Modus: wartet im Vordergrund auf den gekoppelten PC (mDNS-Sichtungen und TCP-Proben
 * auf host:port, entschieden von [ProbePolicy], mit dem Gnadenfenster von [StandbyPresence]).
 * Taucht der PC auf, oeffnet er die Anzeige als Auto-Start; ist er weg, schliesst er eine
 * vom Auto-Modus geoeffnete Anzeige und schaltet per [ScreenAdmin] den Bildschirm aus.
 */
class StandbyService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val prober = Executors.newSingleThreadExecutor { Thread(it, "standby-probe").apply { isDaemon = true } }
    private val policy = ProbePolicy()
    private val presence = StandbyPresence()
    // Wartezeit zwischen Proben, solange der PC fehlt.
    private val backoff = RetryBackoff()
    private lateinit var discovery: Discovery
    private lateinit var notifications: NotificationManager
    private var pc: Store.Pairing? = null
    private val tick = Runnable { check() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notifications = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.createNotificationChannel(NotificationChannel(
            CHANNEL_STANDBY, getString(R.string.notif_channel_standby), NotificationManager.IMPORTANCE_LOW))
        notifications.createNotificationChannel(NotificationChannel(
            CHANNEL_ALERT, getString(R.string.notif_channel_alert), NotificationManager.IMPORTANCE_HIGH))
        startForeground(ID_STANDBY, notification(CHANNEL_STANDBY, R.string.notif_standby).setOngoing(true).build())
        discovery = Discovery(this) { list ->
            val p = pc ?: return@Discovery
            onMdns(list.any { it.host == p.host && it.port == p.port })
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val store = Store(this)
        val p = store.paired()
        if (!store.autoMode || p == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Eine neue Kopplung beginnt die Beobachtung von vorn.
        if (p != pc) {
            pc = p
            policy.reset(); presence.reset(); backoff.reset()
            discovery.start()
            schedule(0)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        pc = null
        main.removeCallbacksAndMessages(null)
        discovery.stop()
        prober.shutdownNow()
        super.onDestroy()
    }

    private fun onMdns(here: Boolean) {
        policy.onMdns(here)
        if (here) seen()
        else if (policy.lossNeedsProbe(presence.present)) schedule(0)
    }

    /** Ein Takt: proben, wenn mDNS den PC nicht zuverlaessig zeigt. */
    private fun check() {
        val p = pc ?: return
        // mDNS sieht den PC: onMdns hat ihn schon gemeldet.
        if (!policy.shouldProbe(presence.present)) {
            schedule(TICK_MS)
            return
        }
        prober.execute {
            val reachable = try {
                Socket().use { it.connect(InetSocketAddress(p.host, p.port), PROBE_TIMEOUT_MS) }
                true
            } catch (e: IOException) {
                false
            }
            main.post { if (pc == p) probed(reachable) }
        }
    }

    private fun probed(reachable: Boolean) {
        when (policy.onProbe(reachable)) {
            true -> seen()
            false -> presence.update(false, now())
            null -> {}
        }
        if (presence.expire(now())) gone()
        schedule(when {
            policy.needsQuickRetry(presence.present) -> 0L
            presence.present -> TICK_MS
            else -> backoff.next()
        })
    }

    private fun schedule(delayMs: Long) {
        main.removeCallbacks(tick)
        main.postDelayed(tick, delayMs)
    }

    private fun seen() {
        backoff.reset()
        if (presence.update(true, now())) appeared()
    }

    /** Der PC ist da: Anzeige als Auto-Start oeffnen. */
    private fun appeared() {
        val i = Intent(this, DisplayActivity::class.java)
            .putExtra("auto", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Aus dem Hintergrund darf die App ab Android 10 nur mit Overlay-Recht starten.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this)) {
            startActivity(i)
            return
        }
        notifications.notify(ID_ALERT, notification(CHANNEL_ALERT, R.string.notif_open)
            .setContentIntent(PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build())
    }

    private fun notification(channel: String, text: Int) = Notification.Builder(this, channel)
        .setSmallIcon(R.drawable.ic_launcher_fg)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(text))

    /** Der PC ist weg: Auto-Anzeige schliessen, Bildschirm aus. */
    private fun gone() {
        notifications.cancel(ID_ALERT)
        if (DisplayActivity.closeAuto()) ScreenAdmin.lock(this)
    }

    private fun now() = SystemClock.elapsedRealtime()

    companion object {
        private const val CHANNEL_STANDBY = "standby"
        private const val CHANNEL_ALERT = "alert"
        private const val ID_STANDBY = 1
        private const val ID_ALERT = 2
        private const val TICK_MS = 5_000L
        private const val PROBE_TIMEOUT_MS = 2_000

        /** Startet den Dienst, solange der Auto-Modus an und ein PC gekoppelt ist, sonst stoppt er ihn. */
        fun sync(context: Context) {
            val store = Store(context)
            val i = Intent(context, StandbyService::class.java)
            if (store.autoMode && store.paired() != null) ContextCompat.startForegroundService(context, i)
            else context.stopService(i)
        }
    }
}
