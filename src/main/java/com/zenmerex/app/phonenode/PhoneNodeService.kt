package com.zenmerex.app.phonenode

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.zenmerex.app.MainActivity
import com.zenmerex.app.notify.Channels
import com.zenmerex.shared.R
import java.io.File
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** The node as a foreground service: keeps the daemon running and restarts it with
 *  growing pauses. When Android refuses to let it run in the foreground, it does not
 *  carry on unseen but asks the owner through [offerStart]. */
class PhoneNodeService : Service() {

    /**
     * SupervisorJob keeps a failing child, such as the stop's killAll, from cancelling the restart
     * loop. IO suits the blocking process wait.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val layout = PhoneNode.layout(this)
        if (intent?.action == ACTION_STOP) {
            // Silence the loop first, then kill the daemon and stop.
            // START_NOT_STICKY below means nothing restarts us.
            loop?.cancel()
            scope.launch {
                PhoneNode.killAll(layout)
                // This stops the service only if no newer start command arrived in the meantime. A
                // start that raced the stop is not cut off.
                stopSelfResult(startId)
            }
            return START_NOT_STICKY
        }
        val foreground = Channels.ensure(this).let {
            runCatching {
                ServiceCompat.startForeground(
                    this, ID, notification("Запускается…"),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
                )
            }
        }
        if (foreground.isFailure) {
            // Android refused to let us foreground, e.g. a start from the background.
            // Never leave a running node unannounced: ask instead, and stop here rather
            // than carry on as something nobody can see or stop.
            if (intent?.action == ACTION_AUTOSTART) {
                offerStart(
                    this,
                    intent.getStringExtra(EXTRA_OFFER)
                        ?.let { Offer.entries.find { o -> o.name == it } } ?: Offer.Stopped,
                )
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // The offer exists only to ask; now that we are running, the question is moot.
        NotificationManagerCompat.from(this).cancel(OFFER_ID)
        // Re-checked on every start: a node that is not enabled must not run the daemon.
        val config = PhoneNode.readConfig(layout)
        if (config == null || !config.enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Taken once per service lifetime, with no timeout. Only onDestroy releases it.
        if (wake == null) {
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZenmeRex:phone-node").also { it.acquire() }
        }
        // Running under watch again; the refusal marker is cleared too.
        NodeWatchdog.arm(this)
        File(layout.nodeDir, "start-refused").delete()
        // Repeated start commands, such as a sticky restart or an autostart, must not spawn a
        // second loop. The config read at that first start stays in use until the loop ends.
        if (loop?.isActive != true) {
            // Sweep last run's exits before this run adds its own.
            NodeLog.recordExits(this, layout)
            // Example: AUTOSTART gives " (AUTOSTART)". A sticky restart delivers a null intent and
            // gives an empty suffix.
            val how = intent?.action?.let { " (${it.substringAfterLast('.')})" }.orEmpty()
            NodeLog.append(layout, "service started$how")
            loop = scope.launch { keepRunning(layout, config) }
        }
        return START_STICKY
    }

    private suspend fun keepRunning(layout: NodeLayout, config: PhoneNode.Config) {
        var pause = FIRST_PAUSE_MS
        while (scope.isActive) {
            // Whatever was left of the last run goes.
            PhoneNode.killAll(layout)
            // A failed relink is not fatal here.
            runCatching { layout.linkLibraries() }
            // Fix the guest up before the spawn.
            NodeGuest.refresh(this, layout)
            layout.logsDir.mkdirs()
            val log = NodeLog.today(layout)
            log.appendText("[${Date()}] phone-node: daemon start\n")
            val command = layout.guest(
                listOf("/opt/zenmerex/current/happier", "daemon", "start-sync", "--takeover"),
                config.server,
            )
            val startedAt = System.currentTimeMillis()
            val code = try {
                val process = ProcessBuilder(command.argv).apply {
                    environment().putAll(command.env)
                    // Stderr is merged in, so both streams land in the same day's log.
                    redirectErrorStream(true)
                    // Straight to the file: nothing here should fill the heap with text.
                    redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                }.start()
                notify("Работает · агенты на этом телефоне")
                try {
                    // Cancelling the scope interrupts this blocking wait. The finally block then
                    // destroys the daemon, so a stop or onDestroy never leaves it running behind
                    // us.
                    runInterruptible { process.waitFor() }
                } finally {
                    if (process.isAlive) process.destroy()
                }
            } catch (e: CancellationException) {
                // Cancellation must pass through. Otherwise the catch below would log it as an
                // exit with code -1, and the loop would schedule another restart.
                throw e
            } catch (t: Throwable) {
                log.appendText("[${Date()}] phone-node: ${t.message}\n")
                -1
            }
            // The wait can also return normally after the scope was cancelled. Returning here
            // keeps a stopping service from logging and announcing a restart.
            if (!scope.isActive) return
            val ran = System.currentTimeMillis() - startedAt
            // A long run earns the short pause; otherwise the pause doubles up to the cap.
            pause = if (ran > STABLE_MS) FIRST_PAUSE_MS else (pause * 2).coerceAtMost(MAX_PAUSE_MS)
            log.appendText("[${Date()}] phone-node: daemon exited ($code) after ${ran / 1000}s; again in ${pause / 1000}s\n")
            notify("Перезапускается…")
            delay(pause)
        }
    }

    private fun notify(text: String) {
        // A denied notification permission must cost the node nothing.
        runCatching {
            NotificationManagerCompat.from(this).notify(ID, notification(text))
        }
    }

    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, "background_link")
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle("Узел на этом телефоне")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()

    override fun onDestroy() {
        NodeLog.append(PhoneNode.layout(this), "service stopped")
        scope.cancel()
        wake?.let { if (it.isHeld) it.release() }
        wake = null
        super.onDestroy()
    }

    private var wake: PowerManager.WakeLock? = null

    /**
     * Offers travel in EXTRA_OFFER by their enum name, so renaming a constant breaks the lookup.
     */
    enum class Offer(val text: String) {
        Reboot("Телефон перезапустился, а Android не дал узлу включиться самому. Нажмите — и агенты снова на связи."),
        Stopped("Android остановил узел и не дал ему включиться самому. Нажмите — и агенты снова на связи."),
    }

    companion object {
        const val ACTION_AUTOSTART = "com.zenmerex.app.phonenode.AUTOSTART"
        const val EXTRA_OFFER = "offer"
        const val ACTION_STOP = "com.zenmerex.app.phonenode.STOP"

        private const val ID = 7003
        private const val OFFER_CHANNEL = "phone_node"
        private const val OFFER_ID = 7004

        private const val FIRST_PAUSE_MS = 5_000L
        private const val MAX_PAUSE_MS = 300_000L
        private const val STABLE_MS = 600_000L

        /** Asks the owner to start the node: a notification whose tap starts the service
         *  in the foreground, on its own channel. `quiet` keeps the notification silent. */
        fun offerStart(context: Context, offer: Offer, quiet: Boolean = false) {
            // Safe to call on every offer, because an existing channel keeps the settings the user
            // gave it.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    OFFER_CHANNEL,
                    "Узел на этом телефоне",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            // The intent has no action, so a tap is a plain start. If that start is refused too,
            // the service stops without posting another offer. FLAG_UPDATE_CURRENT reuses the one
            // OFFER_ID pending intent.
            val start = PendingIntent.getForegroundService(
                context, OFFER_ID,
                Intent(context, PhoneNodeService::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // A missing notification permission just means no offer is shown.
            runCatching {
                NotificationManagerCompat.from(context).notify(
                    OFFER_ID,
                    NotificationCompat.Builder(context, OFFER_CHANNEL)
                        .setSmallIcon(R.drawable.ic_stat_agent)
                        .setContentTitle("Включить узел")
                        .setContentText(offer.text)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(offer.text))
                        .setOnlyAlertOnce(true)
                        .setSilent(quiet)
                        .setAutoCancel(true)
                        .setContentIntent(start)
                        .build(),
                )
            }
        }
    }
}
