/*
 * Runs a delayed background test in a foreground service: either a role check through RoleProbe or
 * a trial request through PhoneActionRunner, 15 seconds after the start so the user can leave the
 * app. Only one test runs per service instance: the shared RoleProbe.running state is set once the
 * service is in the foreground and cleared in onDestroy. All delayed work is posted on the
 * main-thread handler, and destroying the service drops any of it still pending.
 */
package com.zenmerex.app.phone

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.phone.PhoneActionHub
import com.zenmerex.app.notify.Channels
import com.zenmerex.shared.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Foreground service that runs [RoleProbe], or a trial request through [PhoneActionRunner],
 * 15 seconds after it starts, giving the user time to leave the app.
 */
class RoleProbeService : Service() {
    /**
     * Set only after startForeground succeeds; it turns away repeat start commands and tells
     * onDestroy whether RoleProbe.begin was called.
     */
    private var running = false
    private val handler = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (running) return START_NOT_STICKY

        // A null intent reads as a check, not a trial.
        val trial = intent?.getBooleanExtra(EXTRA, false) == true
        Channels.ensure(this)
        // API 34 and up get the shortService type, 29 to 33 dataSync, and older versions pass no
        // type.
        val type = when {
            Build.VERSION.SDK_INT >= 34 -> ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            Build.VERSION.SDK_INT >= 29 -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else -> 0
        }
        val note = NotificationCompat.Builder(this, "background_link")
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(if (trial) "Пробная просьба" else "Проверка роли")
            .setContentText(
                if (trial) "Сверните ZenmeRex: через 15 секунд он поставит будильник, как по просьбе ассистента"
                else "Сверните ZenmeRex: через 15 секунд он поставит будильник и откроет «Часы»",
            )
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Any exception is caught, and the service stops before any test is scheduled.
        val started = runCatching { ServiceCompat.startForeground(this, ID, note, type) }
        if (started.isFailure) {
            // Without the foreground state there is nothing to test.
            stopSelf()
            return START_NOT_STICKY
        }
        running = true
        RoleProbe.begin(if (trial) RoleProbe.Kind.Trial else RoleProbe.Kind.Check, System.currentTimeMillis())

        handler.postDelayed({
            if (trial) {
                // Any host that is null or not a PhoneActionRunner counts as not signed in.
                val host = PhoneActionHub.host as? PhoneActionRunner
                if (host == null) {
                    AppLog.w(TAG, "trial: not signed in")
                    // Formatted in the default time zone, e.g. "09:05 · войдите…".
                    val zoned = SimpleDateFormat("HH:mm", Locale.US).format(Date())
                    RoleProbe.saveTrialLine(this, "$zoned · войдите в ZenmeRex и повторите")
                    stopSelf()
                    return@postDelayed
                }
                host.trial { handler.post { stopSelf() } }
                // Backstop in case the trial callback never arrives: the service stops at most 45
                // seconds after it started.
                handler.postDelayed({ stopSelf() }, 30_000)
                return@postDelayed
            }
            val probe = RoleProbe(this)
            val run = probe.start()
            // A null run means start has already saved the Visible or NoClock line, so only
            // stopping is left.
            if (run == null) {
                stopSelf()
                return@postDelayed
            }
            // Give the clock time to act before reading the result.
            handler.postDelayed({
                // Runs 20 seconds after the start; if the service is destroyed earlier, this call
                // is dropped and no result line is saved.
                probe.finish(run)
                stopSelf()
            }, 5_000)
        }, 15_000)
        return START_NOT_STICKY
    }

    /** Called when the `shortService` time limit runs out. */
    override fun onTimeout(startId: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        // Cancels every pending test step, including the backstop, so nothing runs on a destroyed
        // service.
        handler.removeCallbacksAndMessages(null)
        if (running) {
            RoleProbe.end()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "RoleCheck"
        private const val EXTRA = "trial"
        private const val ID = 7015

        fun start(context: Context) {
            val started = runCatching {
                ContextCompat.startForegroundService(context, Intent(context, RoleProbeService::class.java))
            }
            // Start failures are only logged, never rethrown to the caller.
            started.exceptionOrNull()?.let { AppLog.w(TAG, "could not start", it) }
        }

        /** Starts the service in trial mode. */
        fun trial(context: Context) {
            val started = runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, RoleProbeService::class.java).putExtra(EXTRA, true),
                )
            }
            started.exceptionOrNull()?.let { AppLog.w(TAG, "trial could not start", it) }
        }
    }
}
