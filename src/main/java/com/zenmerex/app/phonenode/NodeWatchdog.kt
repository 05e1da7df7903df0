/*
 * Schedules an inexact wakeup alarm whose delivery calls PhoneNode.watch with the application
 * context. arm and disarm build the same PendingIntent (request code 7005, same target), so cancel
 * removes what arm registered. serviceRunning checks whether PhoneNodeService is listed as
 * started.
 */
package com.zenmerex.app.phonenode

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.zenmerex.app.core.AppLog

/**
 * Alarm receiver that hands control back to the Phone Node watch routine.
 *
 * The alarm is inexact (setAndAllowWhileIdle), so no exact-alarm permission is needed.
 */
class NodeWatchdog : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        PhoneNode.watch(context.applicationContext)
    }

    companion object {
        const val EVERY_MS = 10L * 60 * 1000 // 10 minutes, inexact
        /**
         * Because the PendingIntent is always the same one, calling arm again replaces the pending
         * alarm rather than adding a second.
         */
        private fun intent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, 7005,
            Intent(ctx, NodeWatchdog::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        /**
         * The delay counts on the elapsed-realtime clock, which keeps running in sleep; with the
         * default, the alarm fires no sooner than 600000 ms later.
         */
        fun arm(ctx: Context, inMs: Long = EVERY_MS) {
            try {
                val am = ctx.getSystemService(AlarmManager::class.java)
                am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + inMs,
                    intent(ctx),
                )
            } catch (t: Throwable) {
                // A failure is only logged and is not retried here.
                AppLog.w("PhoneNode", "watchdog not armed", t)
            }
        }

        fun disarm(ctx: Context) {
            try {
                val am = ctx.getSystemService(AlarmManager::class.java)
                am.cancel(intent(ctx))
            } catch (_: Throwable) {}
        }

        /** True if the foreground service is currently running. */
        @Suppress("DEPRECATION")
        fun serviceRunning(ctx: Context): Boolean {
            val am = ctx.getSystemService(ActivityManager::class.java)
            // The match needs both the class name and the started flag, so a service that is only
            // bound counts as not running.
            return am.getRunningServices(Int.MAX_VALUE).any {
                it.service.className == PhoneNodeService::class.java.name && it.started
            }
        }
    }
}
