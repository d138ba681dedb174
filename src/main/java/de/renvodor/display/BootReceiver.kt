package de.renvodor.display

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Start nach dem Booten: der Auto-Modus-Dienst, sonst die Anzeige der gespeicherten Kopplung. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = Store(context)
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !store.bootStart) return
        if (store.autoMode) StandbyService.sync(context)
        else if (store.paired() != null)
            context.startActivity(Intent(context, DisplayActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
