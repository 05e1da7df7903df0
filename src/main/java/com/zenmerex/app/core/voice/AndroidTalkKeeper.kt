/*
 * Decides whether a live talk may begin and, if so, starts the talk's foreground service, then
 * exposes state held elsewhere: the service's holding flow, whether the main screen is showing,
 * and PhoneScreen as the whole-screen view. began checks the microphone permission first, then
 * whether the talk can be shown at all, and only then starts the service. The companion's checks
 * and settings page are usable without an instance.
 */
package com.zenmerex.app.core.voice

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.ui.chat.LiveTalks
import com.zenmerex.app.ui.chat.TalkKeeper
import com.zenmerex.app.ui.chat.WholeScreen
import kotlinx.coroutines.flow.StateFlow

class AndroidTalkKeeper(private val context: Context) : TalkKeeper {

    /**
     * PhoneScreen is given the context on each construction, before wholeScreen can hand it out.
     */
    init {
        PhoneScreen.init(context)
    }

    /**
     * Returns true only when all three steps pass, so a false result means no service was started.
     */
    override fun began(live: LiveTalks.Live): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        if (!shown(context)) {
            return false
        }
        // Starting a foreground service can throw; the failure is logged and turned into false
        // rather than propagated.
        return runCatching {
            ContextCompat.startForegroundService(context, Intent(context, TalkService::class.java))
        }
            .onFailure { AppLog.w("Talk", "the talk's service", it) }
            .isSuccess
    }

    override fun ended() {}

    override val holding: StateFlow<Boolean> get() = TalkService.holding

    /** whether the app is off the screen. */
    override fun away(): Boolean = !MainActivity.onScreen

    override val wholeScreen: WholeScreen get() = PhoneScreen

    companion object {
        /** whether a talk can be shown: either drawing over other apps is allowed, or
         * notifications are enabled and the talk channel is not switched off. */
        fun shown(context: Context): Boolean {
            if (overlayAllowed(context)) {
                return true
            }
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return false
            }
            // A channel that has not been created yet (null) counts as shown; only a channel
            // switched to IMPORTANCE_NONE blocks the talk.
            val channel = context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel("talk")
            return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        /** whether the app may draw over other apps. */
        fun overlayAllowed(context: Context): Boolean =
            Settings.canDrawOverlays(context)

        /**
         * Opens the system page where the user can allow drawing over other apps.
         */
        fun askOverlay(context: Context) {
            // If no activity can open the page, the failure is only logged.
            runCatching {
                // NEW_TASK lets this start from a context that is not an Activity.
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}"),
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.onFailure {
                AppLog.w("Talk", "the overlay's page", it)
            }
        }
    }
}
