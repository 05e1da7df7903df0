package com.zenmerex.app.notify

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.zenmerex.app.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's notifier and link service after sign-in, against the relay and computer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AgentNotifierTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    @get:Rule val startup = AppRun.startup

    /** A reply typed in a notification reaches the agent through the receiver; its answer comes back as a notification. */
    @Test fun replyFromNotificationAndTheAnswerIsNotified() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val sid = AppRun.signedInWithChat(relay.url)
        app.sendBroadcast(
            Intent(app, NotificationActionReceiver::class.java).setAction(AgentNotifier.ACTION_REPLY)
                .putExtra(AgentNotifier.EXTRA_SESSION_ID, sid).putExtra(AgentNotifier.EXTRA_TEXT, "как дела"),
        )
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val done = AppRun.until {
            shadowOf(Looper.getMainLooper()).idle()
            manager.allNotifications.firstOrNull {
                NotificationCompat.getExtras(it)?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.contains("Получил: «как дела»") == true
            }
        }
        // Its inline reply goes back through the same receiver.
        assertTrue(done.actions.any { it.remoteInputs?.isNotEmpty() == true })
    }

    /** The background link setting starts the foreground link service, which tells the link's state; off stops it. */
    @Test fun backgroundLinkFollowsTheSetting() {
        val app = AppRun.app
        AppRun.signedIn(relay.url)
        app.container.prefs.backgroundLink = true
        app.container.syncBackgroundService()
        assertEquals(AgentLinkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(AgentLinkService::class.java).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("ZenmeRex на связи", NotificationCompat.getExtras(shown)!!.getCharSequence(NotificationCompat.EXTRA_TITLE))
        app.container.prefs.backgroundLink = false
        app.container.syncBackgroundService()
        assertEquals(AgentLinkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
