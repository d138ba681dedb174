package de.renvodor.display

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/** Geraeteadministrator (res/xml/device_admin: force-lock), damit der Auto-Modus den Bildschirm ausschalten kann. */
class ScreenAdmin : DeviceAdminReceiver() {
    companion object {
        fun component(context: Context) = ComponentName(context, ScreenAdmin::class.java)

        /** Schaltet den Bildschirm aus, wenn der Administrator aktiv ist. */
        fun lock(context: Context) {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (dpm.isAdminActive(component(context))) dpm.lockNow()
        }
    }
}
