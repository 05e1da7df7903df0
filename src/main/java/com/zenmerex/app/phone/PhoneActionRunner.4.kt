package com.zenmerex.app.phone

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.phone.PhoneActionHost
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs agent-requested actions on the owner's phone. Whether an action may run without the
 * owner's tap is decided by [PhoneActions]; risky actions only run from a tap on the
 * notification.
 */
class PhoneActionRunner(
    private val context: Context,
    private val now: () -> Long,
    private val visible: () -> Boolean,
    private val scope: CoroutineScope,
    private val journal: Journal,
    private val log: PhoneLogStore,
    private val clockTime: SimpleDateFormat,
) : PhoneActionHost {

    /**
     * Shared by every runner in the process. Every call to perform is launched on
     * Dispatchers.Main, so this set is only read and changed on the main thread.
     */
    companion object {
        /** Request ids whose run is in progress in this process. */
        private val doing = mutableSetOf<String>()
    }

    /** Owner declined the request: its notification goes and the outcome is recorded. */
    override fun decline(sessionId: String, r: PhoneActions.Request) {
        // A request that already has an outcome keeps it.
        if (journal.has(r.id)) return
        cancelNote(r.id)
        record(sessionId, r, PhoneLocal(PhoneActions.Status.Declined, null))
    }

    override fun undo(sessionId: String, r: PhoneActions.Request) {
        scope.launch(Dispatchers.Main) { undoNow(context, sessionId, r) }
    }

    /**
     * Runs a trial alarm request through the normal path and logs the current setup;
     * [done] is called when the run ends, however it ends.
     */
    fun trial(done: () -> Unit = {}) {
        val n = now()
        val at = RoleCheck.alarmFor(n, TimeZone.getDefault())
        // The deadline is 10 minutes after creation. For example, n = 1_000_000 gives 1_600_000.
        val r = PhoneActions.Request(
            "trial-$n",
            PhoneActions.Action.Alarm(at.hour, at.minute, emptyList(),
                "ZenmeRex: пробная просьба"),
            null,
            0L,
            n,
            n + 600_000L
        )
        AppLog.i("PhoneActions", "trial: alarm ${at.hhmm}, assistant=${PhoneAssistant.isAssistant(context)}")
        log(r, "пробная просьба · ассистент: ${if (PhoneAssistant.isAssistant(context)) "ZenmeRex" else "другое приложение"} · ZenmeRex на экране: ${if (visible()) "да" else "нет"}")
        // [done] runs in finally, so it fires even if perform throws.
        scope.launch(Dispatchers.Main) { try { perform(context, "", r, false) } finally { done() } }
    }

    internal fun runAuto(sessionId: String, r: PhoneActions.Request) {
        scope.launch(Dispatchers.Main) { perform(context, sessionId, r, false) }
    }

    /**
     * Any other op is ignored.
     */
    internal fun fromNotification(activity: Activity, op: String, sessionId: String, r: PhoneActions.Request) {
        when (op) {
            "run" -> scope.launch(Dispatchers.Main.immediate) { perform(activity, sessionId, r, tapped = true) }
            "decline" -> decline(sessionId, r)
            "undo" -> scope.launch(Dispatchers.Main.immediate) { undoNow(activity, sessionId, r) }
        }
    }

    private fun start(launcher: Context, intent: Intent): Boolean = runCatching {
        // A non-activity context can only start an activity in a new task.
        if (launcher !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launcher.startActivity(intent)
    }.onFailure { AppLog.w("PhoneActions", "start ${intent.action}", it) }.isSuccess

    /** Trigger time of the next scheduled system alarm clock, or `null` if there is none. */
    private fun nextAlarm(): Long? =
        context.getSystemService(AlarmManager::class.java)?.nextAlarmClock?.triggerTime

    /**
     * SimpleDateFormat keeps state while formatting, so the shared instance is locked. A null time
     * shows as "нет".
     */
    private fun alarmTime(t: Long?): String = t?.let { synchronized(clockTime) { clockTime.format(Date(it)) } } ?: "нет"

    /**
     * Runs the request once, unless it already has an outcome, has expired, needs the owner's
     * tap, is running now, or was started before and may have been interrupted.
     */
    private suspend fun perform(launcher: Context, sessionId: String, r: PhoneActions.Request, tapped: Boolean) {
        if (journal.has(r.id)) return
        // An expired request loses its notification but gets no recorded outcome.
        if (now() >= r.deadline) { cancelNote(r.id); return }
        // Actions that are not safe to run unattended need the owner's tap.
        if (!tapped && !PhoneActions.safe(r.action)) return
        // Checked before journal.started: a run in progress is already marked started, so without
        // this check a second call would report it as interrupted.
        if (r.id in doing) return
        // Started before but never finished: report it instead of running again.
        if (journal.started(r.id)) { interrupted(sessionId, r); return }
        if (!doing.add(r.id)) return
        // Marked before the action runs, so a process that dies mid-run leads to an interrupted
        // report on the next attempt rather than a second run.
        journal.markStarted(r.id)
        note(r.id) { it.copy(running = true) }
        val held = PhoneAwake.hold(context)
        // A failed hold only logs a warning. The run still goes ahead.
        if (!held) log(r, "ZenmeRex не удалось удержать активным — проверка может опоздать")
        try {
            performOnce(launcher, sessionId, r, tapped)
        } finally {
            // These steps run even if the action throws or is cancelled, so the id is freed, the
            // notification stops showing it as running, and the wake hold is released.
            doing.remove(r.id)
            note(r.id) { it.copy(running = false) }
            PhoneAwake.release()
        }
    }
}
