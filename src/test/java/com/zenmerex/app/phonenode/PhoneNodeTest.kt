package com.zenmerex.app.phonenode

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import com.zenmerex.app.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** After a reboot the boot receiver starts an installed phone node again, unless it was switched off. */
@RunWith(RobolectricTestRunner::class)
class PhoneNodeTest {
    @get:Rule val startup = AppRun.startup

    private fun boot() {
        val app = AppRun.app
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NodeBootReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun bootStartsAnEnabledNode() {
        val app = AppRun.app
        val layout = PhoneNode.layout(app)
        PhoneNode.writeConfig(layout, PhoneNode.Config("https://relay.invalid", "m1", "1.0", enabled = false))
        boot()
        assertNull(shadowOf(app).nextStartedService)

        PhoneNode.writeConfig(layout, PhoneNode.Config("https://relay.invalid", "m1", "1.0"))
        boot()
        val start = shadowOf(app).nextStartedService
        assertEquals(PhoneNodeService::class.java.name, start.component!!.className)
        assertEquals("com.zenmerex.app.phonenode.AUTOSTART", start.action)
        assertEquals("Reboot", start.getStringExtra("offer"))
    }

    /** The watchdog's alarm starts an enabled node that has stopped, and arms itself again. */
    @Test fun watchdogRestartsAStoppedNode() {
        val app = AppRun.app
        PhoneNode.writeConfig(PhoneNode.layout(app), PhoneNode.Config("https://relay.invalid", "m1", "1.0"))
        app.sendBroadcast(Intent(app, NodeWatchdog::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.zenmerex.app.phonenode.AUTOSTART", shadowOf(app).nextStartedService.action)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }
}
