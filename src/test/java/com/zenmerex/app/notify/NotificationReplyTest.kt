package com.zenmerex.app.notify

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.zenmerex.app.AppRun
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A reply from a notification, first in its own JVM as in the app's one process (after AgentNotifierTest's other cases
 *  in one JVM the answer's notification did not always come). */
@RunWith(RobolectricTestRunner::class)
class NotificationReplyTest {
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
}
