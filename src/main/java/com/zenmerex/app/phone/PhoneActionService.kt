package com.zenmerex.app.phone

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.zenmerex.app.notify.Channels
import com.zenmerex.shared.R

/**
 * Foreground service that keeps the process alive while the phone is held awake for a
 * phone action ([PhoneAwake]).
 */
class PhoneActionService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Channels.ensure(this)
        val type = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else -> 0
        }
        val notification = NotificationCompat.Builder(this, "background_link")
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle("Просьба ассистента")
            .setContentText("Телефон выполняет её и проверяет, получилось ли")
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // The system may refuse a foreground start from the background.
        val started = runCatching {
            ServiceCompat.startForeground(this, ID, notification, type)
        }.isFailure
        if (started) {
            stopSelf()
            return START_NOT_STICKY
        }
        current = this
        // The hold may already have been released before this point: stop right away then.
        stopIfIdle()
        return START_NOT_STICKY
    }

    /** Stops the service unless the phone is still held awake. */
    fun stopIfIdle() {
        if (PhoneAwake.held) return
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    override fun onTimeout(startId: Int) {
        // The short-service time is up: stop at once.
        stopSelf()
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ID = 7016

        /** The running instance, if any. */
        @Volatile
        internal var current: PhoneActionService? = null
    }
}
