package com.zenmerex.app.phone

import android.content.Context
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.phone.PhoneActionHost
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import com.zenmerex.app.core.phone.PhoneUndo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class PhoneActionRunner(
    private val context: Context,
    internal val now: () -> Long,
    private val scope: CoroutineScope,
    private val journal: Journal,
    private val local: StateFlow<Map<String, PhoneLocal>>,
    private val log: PhoneLogStore,
) : PhoneActionHost {

    companion object

    // ── Undo ─────────────────────────────────────────────────────────────────────────

    /**
     * Отменяет уже выполненное действие [r]. Пока идёт отмена, ZenmeRex удерживается
     * [PhoneAwake]; после неё уведомление запроса снимается.
     */
    private suspend fun undoNow(
        launcher: Context,
        sessionId: String,
        r: PhoneActions.Request,
    ) {
        val l = journal.get(r.id) ?: return
        if (l.status != PhoneActions.Status.Done) return
        // Only actions still marked Done are undone; any other status, or no journal entry,
        // returns before the hold is taken.
        val held = PhoneAwake.hold(context)
        try {
            undoOnce(launcher, sessionId, r, l, held)
        } finally {
            // Release sits in finally so a throwing undo still drops the hold; the note is
            // cancelled only when the undo returns normally.
            PhoneAwake.release()
        }
        cancelNote(r.id)
    }

    /** Тело отмены — отдельно ради возврата: [undoNow] снимает удержание ровно раз. */
    private suspend fun undoOnce(
        launcher: Context,
        sessionId: String,
        r: PhoneActions.Request,
        l: PhoneLocal,
        held: Boolean,
    ) {
        // No undo kind recorded means nothing can be undone.
        val kind = l.undo ?: return
        when (kind) {
            PhoneUndo.Dismiss -> {
                val action = r.action
                // Событие календаря не гасится, а удаляется насовсем.
                if (action is PhoneActions.Action.Calendar) {
                    val eventId = journal.event(r.id)
                    if (eventId != null && PhoneIntents.deleteEvent(context, eventId)) {
                        log(r, "отмена: событие №$eventId удалено")
                        record(sessionId, r, PhoneLocal(PhoneActions.Status.Cancelled, null), replace = true)
                    } else {
                        log(r, "отмена: события нет")
                        AppLog.w("PhoneActions", "${r.id}: the event is not there to delete")
                    }
                    return
                }
                // Other actions under Dismiss do nothing.
                if (action !is PhoneActions.Action.Alarm) return
                val alarm = action
                val intent = PhoneIntents.dismissAlarm(context, alarm)
                // Without a stored time, the fire time is recomputed from now.
                val fireAt = l.until ?: PhoneActions.nextAlarmAt(alarm, now())
                // Read before sending, for comparison afterwards. The match window is one minute
                // from fireAt: fireAt 07:00:00.000 accepts 07:00:00.000 to 07:00:59.999. start()
                // is tested last, so DISMISS_ALARM is sent only when every other check passes.
                val before = nextAlarm()
                // Ближайший будильник телефона — наш, если он попадает в ту же минуту.
                val dismissed = before != null && before >= fireAt && before < fireAt + 60_000
                // Уже прозвеневший, не наш или не отправленный DISMISS_ALARM — открываем «Часы».
                if (intent == null || now() >= fireAt || !dismissed || !start(launcher, intent)) {
                    AppLog.i(
                        "PhoneActions",
                        "${r.id}: «Часы» opened instead (rang=${now() >= fireAt}, nearest=$dismissed)",
                    )
                    log(r, "отмена: открыты «Часы» (прозвенел: ${if (now() >= fireAt) "да" else "нет"}, ближайший — наш: ${if (!dismissed) "нет" else "да"})")
                    PhoneIntents.showAlarms(context)?.let { start(launcher, it) }
                    // The journal entry is untouched, so the action stays Done with the same undo
                    // kind.
                    return
                }
                val dismissAt = now()
                log(r, "отмена: DISMISS_ALARM по метке «${alarm.label ?: "ZenmeRex"}» отправлен" +
                    (if (held) "" else " (ZenmeRex не удержан)"))
                // Результат DISMISS_ALARM не сообщается: до четырёх раз с интервалом в секунду
                // смотрим, остался ли будильник среди ближайших.
                var next: Long? = before
                for (attempt in 1 until 5) {
                    delay(1_000)
                    next = nextAlarm()
                    if (AlarmUndo.confirmed(fireAt, before, next)) break
                }
                // Слишком поздняя проверка ничего не доказывает и не сохраняется.
                val probedLate = now() - dismissAt > 20_000
                if (!probedLate && AlarmUndo.confirmed(fireAt, before, next)) {
                    RoleProbe.saveDismissWorks(context, true)
                    log(r, "проверка отмены: будильника больше нет → отменено")
                    record(sessionId, r, PhoneLocal(PhoneActions.Status.Cancelled, null), replace = true)
                } else {
                    // A late probe leaves the stored dismiss flag as it was.
                    if (!probedLate) RoleProbe.saveDismissWorks(context, false)
                    log(r, "проверка отмены через ${(now() - dismissAt) / 1000} с: ближайший ${alarmTime(next)} → " +
                        if (probedLate) "проверка опоздала — не показательна" else "«Часы» не сняли будильник — дальше «Открыть «Часы»»")
                    AppLog.i("PhoneActions", "${r.id}: the phone still names the alarm or did not before — «Часы» opened")
                    PhoneIntents.showAlarms(context)?.let { start(launcher, it) }
                    // Status stays Done and nothing is queued for the assistant; later undos just
                    // open «Часы».
                    journal.put(r.id, l.copy(
                        undo = PhoneUndo.OpenAlarms,
                        detail = "Отмена передана «Часам» — проверьте в их списке",
                        label = null,
                    ))
                }
            }
            PhoneUndo.OpenAlarms -> PhoneIntents.showAlarms(context)?.let { start(launcher, it) }
            PhoneUndo.OpenTimers -> PhoneIntents.showTimers(context)?.let { start(launcher, it) }
        }
    }

    // ── Record ───────────────────────────────────────────────────────────────────

    /**
     * Записывает итог действия [r] в журнал и, если есть сессия, ставит его в очередь
     * на отправку ассистенту. Уже записанный итог меняется только с [replace].
     */
    private fun record(
        sessionId: String,
        r: PhoneActions.Request,
        l: PhoneLocal,
        notify: Boolean = false,
        replace: Boolean = false,
        away: Boolean = false,
    ) {
        // Without replace the first recorded outcome wins, so a repeated id is ignored; Cancelled
        // after Done needs replace.
        if (!replace && journal.has(r.id)) return
        val text = PhoneActions.resultText(
            r, l.status, deviceName, l.detail,
            label = l.label, confirmed = l.confirmed,
        )
        val meta: Map<String, JsonElement> = PhoneActions.resultMeta(
            r.id, l.status, r.action, deviceName, deviceId, l.detail, l.label, l.confirmed,
        )
        // An empty sessionId stores the outcome with nothing queued to send.
        journal.put(
            r.id, l,
            if (sessionId == "") null
            else Journal.Send(sessionId, text, JsonObject(meta), PhoneActions.resultLocalId(r.id, l.status)),
        )
        AppLog.i(
            "PhoneActions",
            "${r.id}: ${l.status.wire}${if (l.confirmed) "" else " unconfirmed"}${l.detail?.let { " ($it)" } ?: ""}",
        )
        // If either marker is absent the substring calls keep the text as is.
        log(r, "итог: " + text.substringAfter("] ").substringBefore(" (phone_action") +
            (if (sessionId == "") "" else " → ассистенту"))
        if (sessionId == "") trialLine(r, l, away)
        if (notify) told(sessionId, r, l)
        // Launched after journal.put so the new send is already queued.
        scope.launch { flushUnsent() }
    }
}
