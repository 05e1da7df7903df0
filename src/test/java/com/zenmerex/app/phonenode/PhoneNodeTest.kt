/*
 * Drives the phone node's restart paths. A config saved with PhoneNode.writeConfig is read by
 * NodeBootReceiver and NodeWatchdog, and each starts PhoneNodeService with the AUTOSTART action
 * only when the node is enabled. The service is also built directly to see its foreground
 * notification, the lines it appends to the node's log and its stop on STOP. Broadcasts run on the
 * main looper, so each send is followed by idling it before started services are checked.
 */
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** After a reboot the boot receiver starts an installed phone node again, unless it was switched off. */
@RunWith(RobolectricTestRunner::class)
class PhoneNodeTest {
    @get:Rule val startup = AppRun.startup

    /**
     * Sends BOOT_COMPLETED explicitly to the receiver, then idles the main looper so its onReceive
     * has run before the caller looks for a started service.
     */
    private fun boot() {
        val app = AppRun.app
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NodeBootReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun bootStartsAnEnabledNode() {
        val app = AppRun.app
        val layout = PhoneNode.layout(app)
        // With enabled = false the receiver must leave the service alone.
        PhoneNode.writeConfig(layout, PhoneNode.Config("https://relay.invalid", "m1", "1.0", enabled = false))
        boot()
        assertNull(shadowOf(app).nextStartedService)

        // The same config with enabled left at its default must start the node.
        PhoneNode.writeConfig(layout, PhoneNode.Config("https://relay.invalid", "m1", "1.0"))
        boot()
        // nextStartedService takes the start off the queue, so each call sees only newer starts.
        val start = shadowOf(app).nextStartedService
        assertEquals(PhoneNodeService::class.java.name, start.component!!.className)
        assertEquals("com.zenmerex.app.phonenode.AUTOSTART", start.action)
        // The "offer" extra names what triggered the start, here the reboot.
        assertEquals("Reboot", start.getStringExtra("offer"))
    }

    /** The watchdog's alarm starts an enabled node that has stopped, and arms itself again. */
    @Test fun watchdogRestartsAStoppedNode() {
        val app = AppRun.app
        PhoneNode.writeConfig(PhoneNode.layout(app), PhoneNode.Config("https://relay.invalid", "m1", "1.0"))
        // An explicit broadcast with no action is enough to fire the watchdog.
        app.sendBroadcast(Intent(app, NodeWatchdog::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.zenmerex.app.phonenode.AUTOSTART", shadowOf(app).nextStartedService.action)
        // A pending alarm shows the watchdog armed itself again after starting the node.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    /** The node's service runs in the foreground and keeps trying the daemon (here the guest can't start, which the
     *  node's log records); STOP ends it. */
    @Test fun serviceKeepsTheDaemonGoingUntilStopped() {
        val layout = PhoneNode.layout(AppRun.app)
        PhoneNode.writeConfig(layout, PhoneNode.Config("https://relay.invalid", "m1", "1.0"))
        val service = Robolectric.buildService(PhoneNodeService::class.java, Intent(PhoneNodeService.ACTION_AUTOSTART)).create().startCommand(0, 1)
        assertEquals("Запускается…", shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence("android.text").toString())
        // Polls the log until it holds both the start line and the daemon's exit code -1.
        AppRun.until { NodeLog.today(layout).readText().takeIf { "service started (AUTOSTART)" in it && "daemon exited (-1)" in it } }
        service.withIntent(Intent(PhoneNodeService.ACTION_STOP)).startCommand(0, 2)
        // takeIf turns false into null, so until keeps waiting until the service has stopped
        // itself.
        AppRun.until { shadowOf(service.get()).isStoppedBySelf.takeIf { it } }
    }
}
