package de.renvodor.display

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper

import de.renvodor.display.protocol.Protocol

/** Ein per mDNS gefundener PC. */
data class FoundPc(val name: String, val host: String, val port: Int)

/**
 * mDNS-Suche nach [Protocol.SERVICE_TYPE]: jeder gefundene Dienst wird aufgelöst,
 * die aktuelle Liste geht auf dem Main-Thread an [onChange].
 */
class Discovery(ctx: Context, private val onChange: (List<FoundPc>) -> Unit) {
    private val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val main = Handler(Looper.getMainLooper())
    // Dienstname -> aufgelöster PC; nur auf dem Main-Thread verändert.
    private val found = LinkedHashMap<String, FoundPc>()
    private var listener: NsdManager.DiscoveryListener? = null

    fun start() {
        if (listener != null) return
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

            override fun onServiceFound(info: NsdServiceInfo) {
                val dl = this
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                        // Vor Android 14 loest NsdManager nur einen Dienst zugleich auf: spaeter erneut.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE)
                            main.postDelayed({ if (listener === dl) dl.onServiceFound(info) }, 200)
                    }
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        val host = info.host?.hostAddress ?: return
                        update(dl) { found[info.serviceName] = FoundPc(info.serviceName, host, info.port) }
                    }
                })
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                update(this) { found.remove(info.serviceName) }
            }
        }
        listener = l
        nsd.discoverServices(Protocol.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
    }

    fun stop() {
        val l = listener ?: return
        listener = null
        try { nsd.stopServiceDiscovery(l) } catch (_: IllegalArgumentException) {}
        found.clear()
    }

    /** Ändert die Liste, solange [l] die laufende Suche ist, und meldet sie. */
    private fun update(l: NsdManager.DiscoveryListener, change: () -> Unit) = main.post {
        if (listener !== l) return@post
        change()
        onChange(found.values.toList())
    }
}
