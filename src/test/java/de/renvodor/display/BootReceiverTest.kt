package de.renvodor.display

import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsTheServiceOrTheDisplayOnlyWithTheSettingOn() {
        store.savePairing(Store.Pairing("Studio", "10.0.0.5", 8777, "ab".repeat(32), "k1"))
        store.autoMode = true
        boot()
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
        store.bootStart = true
        boot()
        assertEquals(StandbyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        store.autoMode = false
        boot()
        assertEquals(DisplayActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
    }
}
