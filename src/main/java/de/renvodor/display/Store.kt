package de.renvodor.display

import android.content.Context

/**
 * Einstellungen und die letzte Kopplung (SharedPreferences).
 */
class Store(ctx: Context) {
    /** Die gespeicherte Kopplung: Schlüssel und gepinnter Fingerabdruck des PCs. */
    data class Pairing(val name: String, val host: String, val port: Int, val fingerprint: String, val key: String)

    private val prefs = ctx.getSharedPreferences("renvodor", Context.MODE_PRIVATE)

    fun paired(): Pairing? {
        val host = prefs.getString("host", null) ?: return null
        val fp = prefs.getString("fp", null) ?: return null
        val key = prefs.getString("key", null) ?: return null
        return Pairing(prefs.getString("name", null) ?: host, host, prefs.getInt("port", 0), fp, key)
    }

    fun savePairing(p: Pairing) {
        prefs.edit().putString("name", p.name).putString("host", p.host).putInt("port", p.port)
            .putString("fp", p.fingerprint).putString("key", p.key).apply()
    }

    var orientation: String
        get() = prefs.getString("orientation", null) ?: "landscape"
        set(v) = prefs.edit().putString("orientation", v).apply()

    var launcherMode: Boolean
        get() = prefs.getBoolean("launcherMode", false)
        set(v) = prefs.edit().putBoolean("launcherMode", v).apply()

    var bootStart: Boolean
        get() = prefs.getBoolean("bootStart", false)
        set(v) = prefs.edit().putBoolean("bootStart", v).apply()

    var autoMode: Boolean
        get() = prefs.getBoolean("autoMode", false)
        set(v) = prefs.edit().putBoolean("autoMode", v).apply()

    /** Kopplung und Schalter löschen; die Ausrichtung bleibt. */
    fun forget() {
        val e = prefs.edit()
        for (k in listOf("name", "host", "port", "fp", "key", "launcherMode", "bootStart", "autoMode")) e.remove(k)
        e.apply()
    }
}
