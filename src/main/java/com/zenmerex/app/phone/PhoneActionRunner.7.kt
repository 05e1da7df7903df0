package com.zenmerex.app.phone

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.phone.PhoneActionHost
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import com.zenmerex.app.core.phone.PhoneUndo
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.Channels
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.shared.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.sync.Mutex

class PhoneActionRunner(
    private val context: Context,
    private val client: HappierClient,
    private val now: () -> Long = { System.currentTimeMillis() },
) : PhoneActionHost {

    private val journal = Journal(context)
    private val log = PhoneLogStore(context)
    private val sending = Mutex()
    // Итоги, о неотправке которых уже написали в журнал, — чтобы не повторять запись.
    private val unsentLogged = mutableSetOf<String>()

    /**
     * Итог пробной просьбы-будильника — строкой для RoleProbe, вне чатов.
     */
    private fun trialLine(
        r: PhoneActions.Request,
        l: com.zenmerex.app.core.phone.PhoneLocal,
        away: Boolean,
    ) {
        val alarm = r.action as? PhoneActions.Action.Alarm ?: return
        // Locale.US keeps the digits in the time ASCII.
        val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(now()))
        val what = "будильник на ${PhoneActions.hhmm(alarm.hour, alarm.minute)}"
        val result = when {
            l.status == PhoneActions.Status.Failed -> "не получилось: ${l.detail}"
            l.confirmed && away -> "$what поставлен из фона — телефон даёт ZenmeRex выполнять просьбы сам"
            l.confirmed -> "$what поставлен, но ZenmeRex был на экране — сверните его сразу после «Попросить» и повторите"
            else -> "$what не подтверждён: ${l.detail ?: "Не удалось проверить — посмотрите в «Часах»"}"
        }
        RoleProbe.saveTrialLine(context, "$time · $result")
    }

    /**
     * Шлёт в чат итоги, которые ещё не ушли. Если отправка уже идёт — ничего не делает.
     */
    suspend fun flushUnsent() {
        // A second caller returns at once instead of waiting. Items it would have sent stay in the
        // journal for the next flush.
        if (!sending.tryLock()) return
        try {
            for ((localId, send) in journal.unsent()) {
                runCatching {
                    client.enqueue(send.sessionId, send.text, Delivery.Send, meta = send.meta, localId = send.localId)
                }.onSuccess {
                    // An item is marked sent only after enqueue succeeds. A failed item stays
                    // unsent and is retried on the next flush.
                    journal.sent(localId)
                    log(localId, send.text.substringAfter("— ", "")
                        .substringBefore(" (phone_action").substringBefore(". "),
                        "итог отдан в очередь чата")
                }.onFailure { e ->
                    AppLog.w("PhoneActions", "outcome of $localId not sent yet", e)
                    // This takes the text after the first "— " and cuts it at " (phone_action" and
                    // then at the first ". ". For "X — alarm 07:30. ok" it gives "alarm 07:30".
                    // Without "— " it gives an empty string.
                    val id = send.text.substringAfter("— ", "")
                        .substringBefore(" (phone_action").substringBefore(". ")
                    // add returns false for an id already in the set, so each failing item is
                    // logged once, not on every retry.
                    if (unsentLogged.add(localId)) {
                        log(localId, id, "итог не отправлен: ${e::class.java.simpleName} — повтор при следующем изменении чатов")
                    }
                }
            }
        } finally {
            sending.unlock()
        }
    }

    // Masking to 30 bits keeps the id non-negative. The +1..+3 request codes added below then
    // cannot overflow Int.
    private fun noteId(requestId: String): Int =
        "phone:$requestId".hashCode() and 0x3fffffff

    private fun cancelNote(requestId: String): Result<Unit> = runCatching {
        NotificationManagerCompat.from(context).cancel(noteId(requestId))
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, posting needs no
    // grant.
    private fun canPost(): Boolean = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    // Имя ассистента чата sessionId из настроек аккаунта, иначе «Ассистент».
    private fun assistantName(sessionId: String): String {
        val session = client.sessions.value[sessionId] ?: return "Ассистент"
        return Assistants.nameOf(client.accountSettings.value, session) ?: "Ассистент"
    }

    // Под замком приложения уведомления не показывают подробностей.
    private fun locked(): Boolean = AppLock.current?.contentHidden() == true

    // Each op gets its own request code. Without that, FLAG_UPDATE_CURRENT would make the run,
    // decline and undo intents overwrite one another.
    private fun op(op: String, sessionId: String, r: PhoneActions.Request, code: Int) =
        PendingIntent.getActivity(
            context,
            code,
            PhoneActionActivity.intent(context, op, sessionId, r),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // Тап по уведомлению открывает чат sessionId.
    private fun openChat(sessionId: String) = PendingIntent.getActivity(
        context,
        noteId(sessionId),
        Intent(context, MainActivity::class.java).apply {
            // With an empty sessionId, the app opens without the OPEN_SESSION action.
            if (sessionId.isNotEmpty()) {
                action = "com.zenmerex.app.OPEN_SESSION"
                putExtra("sessionId", sessionId)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun ask(sessionId: String, r: PhoneActions.Request, why: String) {
        // markAsked is reached only when posting is allowed. A false result from it posts nothing.
        if (!canPost() || !journal.markAsked(r.id, why)) return
        Channels.ensure(context)
        // The timeout is clamped to at least 1 s, so a deadline already past still gives a
        // positive timeout.
        val builder = NotificationCompat.Builder(context, "agent_attention")
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(assistantName(sessionId))
            .setContentIntent(openChat(sessionId))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Уведомление прячется само к дедлайну просьбы.
            .setTimeoutAfter((r.deadline - now()).coerceAtLeast(1000L))
        // When locked, the notification has no question and no run or decline buttons.
        if (locked()) {
            builder.setContentText("Просьба к телефону — откройте ZenmeRex")
        } else {
            val question = PhoneActions.question(r.action, label = label(r))
            builder
                .setContentText(question)
                .setStyle(NotificationCompat.BigTextStyle().bigText(listOfNotNull(question, r.reason, why).joinToString("\n")))
                .addAction(0, PhoneActions.verb(r.action), op("run", sessionId, r, noteId(r.id) + 1))
                .addAction(0, "Не надо", op("decline", sessionId, r, noteId(r.id) + 2))
        }
        runCatching {
            // This uses the same id as told(), so the outcome notification replaces this one.
            NotificationManagerCompat.from(context).notify(noteId(r.id), builder.build())
        }.onFailure { AppLog.w("PhoneActions", "ask", it) }
    }

    // Итог выполненной просьбы; не показывается, если этот чат уже открыт на экране.
    private fun told(sessionId: String, r: PhoneActions.Request, l: PhoneLocal) {
        // If the same chat is on screen, nothing is posted.
        if (!canPost() || (ForegroundChat.isAppVisible && ForegroundChat.sessionId == sessionId)) return
        Channels.ensure(context)
        val builder = NotificationCompat.Builder(context, Channels.done(context))
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentIntent(openChat(sessionId))
            .setAutoCancel(true)
        if (locked()) {
            builder
                .setContentTitle(assistantName(sessionId))
                .setContentText("Сделано на телефоне — откройте ZenmeRex")
        } else {
            val summary = PhoneActions.summary(r.action, label = l.label)
            if (l.confirmed) {
                builder
                    .setContentTitle("Готово: $summary")
                    .setContentText(assistantName(sessionId))
            } else {
                builder
                    .setContentTitle("Проверьте: $summary")
                    .setContentText(l.detail ?: "Не удалось проверить — посмотрите в «Часах»")
            }
            // Every PhoneUndo value maps to a button label, and null means no button.
            val undo = when (l.undo) {
                null -> null
                PhoneUndo.Cancel -> "Отменить"
                PhoneUndo.OpenClock -> "Открыть «Часы»"
                PhoneUndo.OpenTimers -> "Открыть таймеры"
            }
            if (undo != null) {
                builder.addAction(0, undo, op("undo", sessionId, r, noteId(r.id) + 3))
            }
            l.until?.let { until ->
                builder.setTimeoutAfter((until - now()).coerceAtLeast(1000L))
            }
        }
        runCatching {
            NotificationManagerCompat.from(context).notify(noteId(r.id), builder.build())
        }.onFailure { AppLog.w("PhoneActions", "told", it) }
    }
}
