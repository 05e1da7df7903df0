/*
 * Keeps a foreground service running with one ongoing, silent notification whose text follows the
 * client's connection state and session counters. onStartCommand first promotes the service with
 * placeholder text. It then restarts a single collector on the main-thread scope, which combines
 * the connection and sessions flows and reposts the notification under the same ID on every
 * emission. The companion's build is used for both the initial foreground post and every update,
 * so they share the channel and the notification ID. Cancelling the scope in onDestroy ends the
 * collection.
 */
package com.zenmerex.app.notify

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zenmerex.app.ZenmeRexApp
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.shownToPerson
import com.zenmerex.shared.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground-сервис «ZenmeRex на связи» с постоянным уведомлением:
 * показывает состояние соединения и счётчики работающих агентов и
 * ожидающих решения запросов.
 */
class AgentLinkService : Service() {
    /** Main: собирает состояние композита и постит в NM — без фоновой работы. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * After startForegroundService, Android requires startForeground to be called promptly, so
     * promotion happens before any flow work.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The "background_link" channel used by build must exist before the first post.
        Channels.ensure(this)
        try {
            // API 34 and up use the special-use type, 29 to 33 use data sync, and older versions
            // pass 0.
            val fgsType = if (Build.VERSION.SDK_INT >= 34) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else if (Build.VERSION.SDK_INT >= 29) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else 0
            ServiceCompat.startForeground(
                this, ID, build("Подключаемся…"), fgsType,
            )
        } catch (_: Throwable) {
            // запуск в foreground не разрешён — останавливаемся без перезапуска
            stopSelf()
            // NOT_STICKY keeps the system from recreating a service that cannot run in the
            // foreground.
            return START_NOT_STICKY
        }

        val container = (application as ZenmeRexApp).container

        // повторный вызов на живом сервисе не плодит второй коллектор
        // на тех же flow
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() }

        // If the container holds no client, the service stops itself instead of keeping an empty
        // notification.
        scope.launch {
            // клиента нет — показывать нечего
            val client = container.client.value ?: run { stopSelf(); return@launch }
            // combine emits only after both flows have produced a value, then again whenever
            // either one changes.
            combine(
                client.connection.shownToPerson(),
                client.sessions,
            ) { conn, sessions -> conn to sessions }.collect { (conn, sessions) ->
                // счётчики работающих агентов и сессий с запросами разрешений
                val running = sessions.values.count { it.isWorking }
                // Counted separately from running, so one session can add to both numbers.
                val awaiting = sessions.values.count { it.permissionRequests.isNotEmpty() }
                // Branch order sets the priority. A lost connection hides the counters, and
                // pending requests outrank plain work. For example, connected with 2 awaiting and
                // 3 running gives "Ждут решения: 2 · работают: 3".
                val text = when {
                    conn != ConnState.Connected ->
                        "Нет связи с сервером · переподключаемся"
                    awaiting > 0 ->
                        "Ждут решения: $awaiting · работают: $running"
                    running > 0 -> "Работают агенты: $running"
                    else -> "На связи · агенты свободны"
                }
                // обновляем уведомление через NotificationManager; ошибки игнорируем
                try {
                    // Reusing ID replaces the foreground notification in place instead of adding a
                    // second one.
                    NotificationManagerCompat.from(this@AgentLinkService)
                        .notify(ID, build(text))
                } catch (_: Throwable) {
                }
            }
        }
        // STICKY lets the system restart the service after it is killed, with a null intent. The
        // intent is never read here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun build(text: String): Notification = build(this, text)

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops the collector, so no notify runs after the
        // service is gone.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ID = 7001

        /**
         * The content intent uses request code 0 and FLAG_IMMUTABLE, and a tap opens MainActivity.
         */
        internal fun build(context: Context, text: String): Notification =
            NotificationCompat.Builder(context, "background_link")
                .setGroup("ha.link")
                .setSmallIcon(R.drawable.ic_stat_agent)
                .setContentTitle("ZenmeRex на связи")
                .setContentText(text)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context, 0,
                        Intent(context, MainActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                .build()

        /** Поднимает сервис; ошибки запуска (например, запрет старта
         * foreground-сервиса из фона) игнорируются. */
        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, AgentLinkService::class.java),
                )
            } catch (_: Throwable) {
            }
        }

        /** Идемпотентно: остановка уже-остановленного сервиса — no-op. */
        fun stop(context: Context) {
            // A running service then gets onDestroy, which cancels its collector.
            context.stopService(Intent(context, AgentLinkService::class.java))
        }
    }
}
