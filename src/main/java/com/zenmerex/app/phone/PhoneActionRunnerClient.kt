/*
 * Runs phone action requests that arrive in chat messages on this device. The class collects the
 * client's session map, scans the latest rows of each user-visible session, and asks
 * PhoneActions.decide whether each request runs at once, gets an asking notification, or only
 * shows as a card. Running a request starts the matching system intent. For alarms it also polls
 * AlarmManager's next alarm clock to confirm the result. Outcomes are written to a
 * shared-preferences Journal, which keeps started and asked flags and a pending chat send per
 * request id, and flushUnsent then hands each pending send to the client's queue. The companion
 * doing set and the journal's started mark let a run that never finished be reported as
 * interrupted instead of being run again.
 */
package com.zenmerex.app.phone

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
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
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.phone.PhoneActionHost
import com.zenmerex.app.core.phone.PhoneActionHub
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import com.zenmerex.app.core.phone.PhoneNote
import com.zenmerex.app.core.phone.PhoneUndo
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.Channels
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.shared.R
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Acts as the PhoneActionHost registered in PhoneActionHub by start(). The clock, app-visibility
 * and screen-state lambdas are called on every use, so each check sees the current value rather
 * than one captured at construction.
 */
class PhoneActionRunner(
    private val context: Context,
    private val client: HappierClient,
    private val now: () -> Long = System::currentTimeMillis,

    private val visible: () -> Boolean = { ForegroundChat.isAppVisible() },
    private val screen: () -> PhoneScreen = { PhoneScreen.of(context) },
) : PhoneActionHost {

    // SupervisorJob means one failing coroutine, such as a scan or a journal write, does not
    // cancel the scope or its other children.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Journal reads every stored record from shared preferences when it is constructed, so local
    // already holds the persisted states before start() runs.
    private val journal = Journal(context)

    // Republished by Journal.put and Journal.prune. Writes made through markStarted, markAsked,
    // putEvent and unstart change the stored object without republishing.
    override val local: StateFlow<Map<String, PhoneLocal>> = journal.flow
    override val deviceName: String = PhoneDevice.name(context)
    override val deviceId: String = PhoneDevice.id(context)

    // Entries are appended only through log(id, title, text), which runs them on logLane.
    private val log = PhoneLogStore(context)
    // Per-request UI notes (the doing flag and the reason). Only note() changes them, under a lock
    // on this flow.
    private val notesNow = MutableStateFlow<Map<String, PhoneNote>>(emptyMap())

    // Journal writes run one at a time, off the main thread.
    private val logLane: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    // App labels by request id, filled by label() and by the OpenApp branch of performOnce. It is
    // a concurrent map because scans run on Default while perform runs on Main.
    private val labels = ConcurrentHashMap<String, String>()
    // The last plan written to the journal per request id, so a repeated scan logs a request only
    // when its plan changes.
    private val decided = ConcurrentHashMap<String, PhoneActions.Plan>()
    // Trimmed to the ids of visible sessions on every session update.
    private val seen = HashMap<String, Long>()
    // busy holds sessions with a scan loop running and again holds sessions that were asked for
    // while busy. Both are read and written only inside synchronized(busy).
    private val busy = HashSet<String>()
    private val again = HashSet<String>()
    // SimpleDateFormat is not thread-safe, so alarmTime formats under a lock on this instance.
    private val clockTime = SimpleDateFormat("dd.MM HH:mm", Locale.US)
    // flushUnsent takes this with tryLock, so a second caller returns at once instead of waiting
    // or sending the same records twice.
    private val sending = Mutex()
    // Request ids whose failed send has already been logged, so repeated failures for one id write
    // only one journal line per runner.
    private val unsentLogged: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // The collector of client.sessions. start() replaces it and stop() cancels it.
    private var job: Job? = null

    override val notes: StateFlow<Map<String, PhoneNote>>
        get() = notesNow

    // Read-modify-write under a lock, so two concurrent updates for different fields of one note
    // do not overwrite each other. A missing note starts from a default PhoneNote().
    private fun note(id: String, f: (PhoneNote) -> PhoneNote) {
        synchronized(notesNow) {
            notesNow.value = notesNow.value + (id to f(notesNow.value[id] ?: PhoneNote()))
        }
    }

    // The entry title is the action summary, using the app label cached for this request if there
    // is one.
    private fun log(r: PhoneActions.Request, text: String) {
        log(r.id, PhoneActions.summary(r.action, label = labels[r.id]), text)
    }

    // The timestamp is taken before the coroutine is launched, so the entry keeps the time of the
    // call and not the time of the write. A failure to write is logged and swallowed.
    private fun log(id: String, title: String, text: String) {
        val at = now()
        scope.launch(logLane) {
            runCatching { log.add(id, title, text, at) }
                .onFailure { AppLog.w(TAG, "journal", it) }
        }
    }

    // Only OpenApp requests have a label. A found label is cached per request, but a failed lookup
    // is not cached, so later calls try again.
    override fun label(r: PhoneActions.Request): String? {
        val app = r.action as? PhoneActions.Action.OpenApp ?: return null
        labels[r.id]?.let { return it }

        val title = PhoneIntents.findApp(context, app.app)
            ?.let { PhoneIntents.appLabel(context, it) }
        if (title != null) labels[r.id] = title
        return title
    }

    // Registers this runner as the hub's host, drops journal records older than 48 hours, and
    // cancels any earlier collector so that calling start twice does not collect sessions twice.
    fun start() {

        client.setDeviceTag(deviceId)
        PhoneActionHub.host = this
        journal.prune(now())
        job?.cancel()
        job = scope.launch {
            client.sessions
                .collect { sessions: Map<String, SessionInfo> ->
                    val ids = sessions.filterValues { ChatNoise.isUserVisibleSession(it) }.keys
                    run { seen.keys.retainAll(ids) }
                    // Every emission of the session map triggers a look at every visible session,
                    // and only while PhoneActions.enabled() is true at that moment.
                    if (PhoneActions.enabled()) ids.forEach(::look)
                }
        }
    }

    // The hub is cleared only if it still points at this runner, so stopping an old runner does
    // not unregister a newer one.
    fun stop() {
        job?.cancel()
        job = null
        if (PhoneActionHub.host === this) PhoneActionHub.host = null
    }

    // Coalesces scans per session: while a scan runs, further calls only set the again flag. For
    // example, three calls during one scan lead to exactly one more scan, not three.
    private fun look(sessionId: String) {
        val go = synchronized(busy) {
            if (!busy.add(sessionId)) {
                again.add(sessionId)
                return@synchronized false
            }
            true
        }
        if (!go) return
        scope.launch {
            try {
                // Scan again if another look for this session came in meanwhile.
                do {
                    // The flag is cleared before scanning, so a call that arrives during this scan
                    // sets it again and forces one more pass.
                    synchronized(busy) { again.remove(sessionId) }
                    try {
                        // Exceptions are caught inside the loop, so a failing scan neither ends
                        // the repeat loop nor skips the release of busy.
                        scan(sessionId)
                    } catch (e: Throwable) {
                        AppLog.w(TAG, "look", e)
                    }
                } while (synchronized(busy) { again.contains(sessionId) })
            } finally {
                // Runs even if the coroutine is cancelled, so the session never stays marked busy
                // and later looks can start a new loop.
                synchronized(busy) { busy.remove(sessionId) }
            }
        }
    }

    // Only the latest ROWS rows are read, so a request older than that is no longer seen by scan.
    private suspend fun rows(sessionId: String): List<RawMessage> = client.latestRows(sessionId, ROWS)

    companion object {


        private const val CHECK_EVERY_MS = 1000L

        // Number of latest chat rows that scan reads per session.
        private const val ROWS = 30

        private const val VERIFY_CHECKS = 8

        private const val UNDO_CHECKS = 4

        const val TRIAL = ""

        const val TRIAL_LABEL = "ZenmeRex: пробная просьба"
        // Operation names used by the notification actions. fromNotification matches the same
        // literal values.
        const val OP_RUN = "run"
        const val OP_DECLINE = "decline"
        const val OP_UNDO = "undo"
        private const val TAG = "PhoneActions"
        private const val UNSEEN_CLOCK = "Не удалось проверить — посмотрите в «Часах»"

        // Lives in the companion, so it is shared by every runner in the process. A request id in
        // this set is running now and is neither run again nor reported as interrupted.
        private val doing: MutableSet<String> = Collections.synchronizedSet(HashSet())
    }


/**
 * Реализует [PhoneActionHost]: превращает запросы из ленты в действия на телефоне.
 */


    override fun run(sessionId: String, r: PhoneActions.Request) {
        // A tap on the card counts as the owner's consent, so tapped is true and unsafe actions
        // are allowed.
        scope.launch(Dispatchers.Main) { perform(context, sessionId, r, tapped = true) }
    }

    /**
     * Проходит по запросам сессии: новые решаются, начатые без исполнителя
     * отмечаются прерванными, для уже спрошенных причина возвращается в уведомление.
     */
    private suspend fun scan(sessionId: String) {
        // receipts maps request ids to result messages already in the chat, as returned by
        // PhoneActions.results.
        val msgs = rows(sessionId)
        val receipts = PhoneActions.results(msgs)

        // Requests are handled oldest first by sequence number. Each one stops at the first of the
        // following checks that applies.
        msgs.sortedBy { it.seq }.forEach { m ->
            val r = PhoneActions.parse(m) ?: return@forEach
            // has is true only when a stored status parses. A record that only carries started or
            // asked flags does not count.
            if (journal.has(r.id)) return@forEach

            // Started but without an outcome and not running now means an earlier run never
            // reached record, so the request is reported as interrupted.
            if (journal.started(r.id)) {
                if (r.id !in doing) interrupted(sessionId, r)
                return@forEach
            }
            // A notification was already posted. After a restart notesNow is empty, so the stored
            // reason is copied back into the note, but only when the note has none.
            if (journal.asked(r.id)) {
                journal.why(r.id)?.let { if (notesNow.value[r.id]?.why == null) note(r.id) { n -> n.copy(why = it) } }
                return@forEach
            }
            // Результат уже есть — уведомление больше не нужно.
            if (receipts[r.id] != null) { cancelNote(r.id); return@forEach }

            // Collects the inputs PhoneActions.decide needs: which device asked, whether this app
            // holds the assistant role, the stored background probe, and whether background
            // windows are allowed.
            val source = PhoneActions.sourceDevice(msgs, r.seq)
            val isAssistant = PhoneAssistant.isAssistant(context)
            val roleGranted = RoleProbe.probe(context)
            val trampolines = BackgroundWindows.allowed(context)
            val requests = BackgroundWindows.requestsOk(context)
            // Для календарного запроса нужен календарь, доступный для записи.
            val calendarOk = r.action !is PhoneActions.Action.Calendar ||
                PhoneIntents.writableCalendar(context) != null
            // done is always false here because requests with an outcome were skipped above. The
            // reason for a missing calendar is replaced by calendarWhy(null), which also tells
            // apart the setting that asks every time.
            val decision = PhoneActions.decide(
                r, now(), isAssistant, source, deviceId,
                done = false,
                quiet = calendarOk,
                backgroundOk = requests,
            ).let { d ->
                if (d.why == "Календарь для событий не выбран") d.copy(why = calendarWhy(null)) else d
            }
            AppLog.i(
                "PhoneActions",
                "request ${r.id} ${PhoneActions.summary(r.action)} → ${decision.plan}" +
                    "${decision.why?.let { " ($it)" } ?: ""}",
            )

            // В журнал пишем, только когда решение по запросу изменилось.
            if (decision.plan != PhoneActions.Plan.Gone && decided.put(r.id, decision.plan) != decision.plan) {
                // decided.put returns the previous plan, so the entry is written on the first
                // decision and on each change, and never for Gone. For example, Ask followed by
                // Ask on the next scan writes nothing the second time.
                val plan = when (decision.plan) {
                    PhoneActions.Plan.Auto -> "сразу"
                    PhoneActions.Plan.Ask -> "карточка и уведомление"
                    else -> "только карточка"
                }
                val why = decision.why?.let { " ($it)" } ?: ""
                // Describes the requester: no source, this phone, or another device.
                val source = when {
                    source == null -> "неизвестно откуда"
                    source == deviceId -> "этот телефон"
                    else -> "другое устройство"
                }
                val assistant = if (isAssistant) "ZenmeRex" else "другое приложение"
                // A null from BackgroundWindows.allowed means the phone does not report this, and
                // it is logged as such.
                val trampolines = when (trampolines) {
                    true -> "разрешено"; false -> "нет"; null -> "не сообщает"
                }
                val vendor = BackgroundWindows.vendor()
                val requestsOk = if (requests) "можно" else "нельзя"
                val calendar = if (r.action is PhoneActions.Action.Calendar) {
                    " · календарь: ${if (calendarOk) "выбран" else "не выбран"}"
                } else ""
                val roleGranted = when (roleGranted) {
                    true -> "прошла"; false -> "не прошла"; null -> "не было"
                }
                val onScreen = if (visible()) "да" else "нет"
                log(
                    r,
                    "получено → $plan$why · просил: $source · ассистент: $assistant · " +
                        "окна из фона: $trampolines, проверка $roleGranted ($vendor) → $requestsOk" +
                        "$calendar · ZenmeRex на экране: $onScreen · ${screen().words}",
                )
            }

            // Only Ask and Show keep a reason in the note. Auto runs immediately and Gone shows
            // nothing.
            if (decision.plan == PhoneActions.Plan.Ask || decision.plan == PhoneActions.Plan.Show)
                decision.why?.let { w -> note(r.id) { n -> n.copy(why = w) } }
            when (decision.plan) {
                // Auto runs on the main thread with tapped false. perform still refuses actions
                // that PhoneActions.safe rejects.
                PhoneActions.Plan.Auto -> withContext(Dispatchers.Main) {
                    perform(context, sessionId, r, false)
                }
                // ask posts a notification at most once per request, because Journal.markAsked
                // succeeds only the first time.
                PhoneActions.Plan.Ask -> ask(sessionId, r, decision.why)
                PhoneActions.Plan.Show, PhoneActions.Plan.Gone -> Unit
            }
        }
    }

    /**
     * Почему событие не добавлено: [cal] не null — календарь не принял событие;
     * иначе причина зависит от календаря, выбранного в настройках.
     */
    private fun calendarWhy(cal: Long?): String = when {
        // A non-null id means a calendar was found but refused the insert. Otherwise a
        // chosenCalendar of -1 selects the reason for the setting that asks every time.
        cal != null -> "Календарь не принял событие — добавьте его нажатием"
        PhoneIntents.chosenCalendar(context) == -1L -> "В настройках выбрано «Спрашивать»"
        else -> "Календарь для событий не выбран"
    }

    /**
     * Запрос начат, но исполнитель пропал до проверки: сообщаем об этом в ленте и
     * записываем итог с подсказкой, где проверить. Через час после срока не трогаем.
     */
    private fun interrupted(sessionId: String, r: PhoneActions.Request) {
        // Does nothing once an outcome exists or from one hour (3,600,000 ms) after the deadline.
        // For example, with a deadline of 10:00 the request is left alone from 11:00 on.
        if (journal.has(r.id) || now() >= r.deadline + 3600000L) return
        log(r, "прервано: ZenmeRex закрылся, не дождавшись проверки")
        // The undo offered depends on the action: alarms open the alarm list, timers open the
        // timer list only if an intent for it exists, and anything else gets none. The outcome is
        // always recorded as unconfirmed.
        val (confirmed, text) = when {
            r.action is PhoneActions.Action.Alarm ->
                PhoneUndo.OpenAlarms to "Не удалось проверить — посмотрите в «Часах»"
            r.action is PhoneActions.Action.Timer ->
                (if (PhoneIntents.showTimers(context) != null) PhoneUndo.OpenTimers else null) to
                    "Не удалось проверить — посмотрите в «Часах»"
            else -> null to "Не удалось проверить — посмотрите, получилось ли"
        }
        // Recorded with no session flags, so no notification is posted for it. record also skips
        // it if another path recorded an outcome first.
        record(sessionId, r, PhoneLocal(PhoneActions.Status.Done, confirmed, text, confirmed = false))
    }


/**
 * Runs agent-requested actions on the owner's phone. Whether an action may run without the
 * owner's tap is decided by [PhoneActions]; risky actions only run from a tap on the
 * notification.
 */

    /** Owner declined the request: its notification goes and the outcome is recorded. */
    override fun decline(sessionId: String, r: PhoneActions.Request) {
        // A request that already has an outcome keeps it.
        if (journal.has(r.id)) return
        // The notification is removed before the outcome is stored. A declined outcome offers no
        // undo.
        cancelNote(r.id)
        record(sessionId, r, PhoneLocal(PhoneActions.Status.Declined, null))
    }

    override fun undo(sessionId: String, r: PhoneActions.Request) {
        // Undo works with system clock and calendar intents, so it runs on the main thread.
        scope.launch(Dispatchers.Main) { undoNow(context, sessionId, r) }
    }

    /**
     * Runs a trial alarm request through the normal path and logs the current setup;
     * [done] is called when the run ends, however it ends.
     */
    fun trial(done: () -> Unit = {}) {
        // RoleCheck.alarmFor picks the trial alarm's hour and minute from the current time in the
        // default time zone.
        val n = now()
        val at = RoleCheck.alarmFor(n, TimeZone.getDefault())
        // The id is unique per call because it contains the current time. The deadline is ten
        // minutes (600,000 ms) after the request is created.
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
        // Runs with no session and tapped false, so record writes a trial line and no chat send.
        // done is called in finally, so it runs even when perform returns early or throws.
        scope.launch(Dispatchers.Main) { try { perform(context, "", r, false) } finally { done() } }
    }

    // Runs the request as an automatic one, so perform applies the same safety check as a scan
    // decided Auto.
    internal fun runAuto(sessionId: String, r: PhoneActions.Request) {
        scope.launch(Dispatchers.Main) { perform(context, sessionId, r, false) }
    }

    // Uses the notification's activity as launcher, so start adds no NEW_TASK flag. Main.immediate
    // runs at once when already on the main thread. An unknown op is ignored.
    internal fun fromNotification(activity: Activity, op: String, sessionId: String, r: PhoneActions.Request) {
        when (op) {
            "run" -> scope.launch(Dispatchers.Main.immediate) { perform(activity, sessionId, r, tapped = true) }
            "decline" -> decline(sessionId, r)
            "undo" -> scope.launch(Dispatchers.Main.immediate) { undoNow(activity, sessionId, r) }
        }
    }

    // Returns false instead of throwing when the activity cannot be started, for example when no
    // app handles the intent. Callers turn that into fail or a fallback.
    private fun start(launcher: Context, intent: Intent): Boolean = runCatching {
        // A non-activity context can only start an activity in a new task.
        if (launcher !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launcher.startActivity(intent)
    }.onFailure { AppLog.w("PhoneActions", "start ${intent.action}", it) }.isSuccess

    /** Trigger time of the next scheduled system alarm clock, or `null` if there is none. */
    private fun nextAlarm(): Long? =
        context.getSystemService(AlarmManager::class.java)?.nextAlarmClock?.triggerTime

    // Formats as day.month hours:minutes, and gives the word for none when there is no next alarm.
    private fun alarmTime(t: Long?): String = t?.let { synchronized(clockTime) { clockTime.format(Date(it)) } } ?: "нет"

    /**
     * Runs the request once, unless it already has an outcome, has expired, needs the owner's
     * tap, is running now, or was started before and may have been interrupted.
     */
    private suspend fun perform(launcher: Context, sessionId: String, r: PhoneActions.Request, tapped: Boolean) {
        // The checks run in order. Recorded or expired requests stop first, and an expired request
        // only loses its notification, with no outcome recorded.
        if (journal.has(r.id)) return
        if (now() >= r.deadline) { cancelNote(r.id); return }
        // Actions that are not safe to run unattended need the owner's tap.
        if (!tapped && !PhoneActions.safe(r.action)) return
        // Checked before journal.started, so a request that is running now is not mistaken for an
        // interrupted one.
        if (r.id in doing) return
        // Started before but never finished: report it instead of running again.
        if (journal.started(r.id)) { interrupted(sessionId, r); return }
        // add returns false if another coroutine added the id after the check above, so only one
        // run proceeds.
        if (!doing.add(r.id)) return
        // The started mark is persisted before anything is launched, so if the process dies
        // mid-run the next scan reports the request as interrupted instead of running it twice.
        journal.markStarted(r.id)
        note(r.id) { it.copy(doing = true) }
        // If the wake hold fails, the run still goes ahead and the failure is only logged. The
        // finally block releases the hold and clears doing on every exit, including fail paths.
        val held = PhoneAwake.hold(context)
        if (!held) log(r, "ZenmeRex не удалось удержать активным — проверка может опоздать")
        try {
            performOnce(launcher, sessionId, r, tapped)
        } finally {
            doing.remove(r.id)
            note(r.id) { it.copy(doing = false) }
            PhoneAwake.release()
        }
    }

/** Carries out the `phone` block's actions on this device. */



  private suspend fun performOnce(launcher: Context, sessionId: String, r: PhoneActions.Request, tapped: Boolean) {
    // Clearing the started mark keeps a later scan from reporting the request as interrupted. ask
    // then posts at most one notification carrying the reason.
    val fail: (String) -> Unit = { why -> journal.unstart(r.id); ask(sessionId, r, why) }
    // Unattended: neither tapped on a card nor with the app in front of the user.
    val unattended = if (tapped) false else !visible()
    // The screen state is read once, so the log and the background-window verdict below use the
    // same value.
    val screen = screen()
    when (val action = r.action) {
      is PhoneActions.Action.Alarm -> {
        // No clock app can take the alarm intent.
        val intent = PhoneIntents.alarm(context, action) ?: run {
          fail("на телефоне нет «Часов», которые ставят будильник")
          return
        }
        // moment is the trigger time the alarm should get, and before is the system's next alarm
        // taken before the intent is sent. RoleCheck.outcome compares both against later readings.
        val moment = PhoneActions.nextAlarmAt(action, now())
        val before = nextAlarm()
        val expected = RoleCheck.Alarm(action.hour, action.minute, moment)
        if (!start(launcher, intent)) {
          log(r, "«Часы»: SET_ALARM не открылся")
          fail("«Часы» не открылись")
          return
        }
        // The intent only says it was accepted; whether the alarm was written is checked below.
        val asked = now()
        // Logs the time, label, days and whether the intent was sent unattended, together with the
        // next alarm before it.
        log(
          r,
          "«Часы»: SET_ALARM ${PhoneActions.hhmm(action.hour, action.minute)} «${action.label ?: "ZenmeRex"}»" +
            (if (action.days.isEmpty()) "" else " дни ${action.days}") +
            " отправлен${if (unattended) " из фона" else ""} · " +
            "ближайший был ${alarmTime(before)} · ${screen.words}",
        )
        // The next alarm is re-read once a second, for up to eight seconds, until it settles.
        var after = before
        // Starts as NotSet, so if all eight readings stay NotSet the result remains NotSet.
        var outcome: RoleCheck.Outcome = RoleCheck.Outcome.NotSet(expected)
        // Up to eight readings one second apart, stopping at the first outcome other than NotSet.
        // For example, if the alarm shows after three seconds the loop ends on attempt 3 and
        // waited is about 3.
        for (attempt in 1..8) {
          delay(1_000)
          after = nextAlarm()
          outcome = RoleCheck.outcome(expected, before, after, TimeZone.getDefault(), now(), asked)
          if (outcome !is RoleCheck.Outcome.NotSet) break
        }
        // Whole seconds since the intent was sent, rounded down.
        val waited = (now() - asked) / 1_000
        val confirmed = outcome is RoleCheck.Outcome.Set
        log(
          r,
          "проверка через $waited с: ближайший ${alarmTime(after)} → " +
            when {
              confirmed -> "поставлен"
              outcome is RoleCheck.Outcome.AlreadyThere -> "на эту минуту уже стоял будильник — свой не различить"
              outcome is RoleCheck.Outcome.Earlier -> "раньше звонит другой (${outcome.earlier}) — свой не виден"
              outcome is RoleCheck.Outcome.Unverified -> "проверка опоздала (ZenmeRex спал) — не показательна"
              after == before -> "не виден, ничего не изменилось"
              else -> "не виден"
            },
        )
        // An unattended set tells whether the phone lets this app open windows from the background.
        val hint = if (unattended && PhoneAssistant.isAssistant(context)) {
          // Only an unattended run with this app as assistant says anything about background
          // windows. Confirmed stores the probe as working. NotSet with the screen off proves
          // nothing. NotSet with no change at all stores it as failing and sets hint. Any other
          // outcome stores nothing.
          if (confirmed) {
            RoleProbe.saveProbe(context, true)
            log(r, "окна из фона: работают")
            false
          } else if (outcome is RoleCheck.Outcome.NotSet && !screen.awake) {
            log(r, "окна из фона: не проверить — ${screen.words}")
            false
          } else if (outcome is RoleCheck.Outcome.NotSet && after == before) {
            RoleProbe.saveProbe(context, false)
            log(r, "окна из фона: похоже, телефон не пустил «Часы» — дальше просьбы карточкой")
            true
          } else {
            false
          }
        } else {
          false
        }
        cancelNote(r.id)
        // Maps the outcome to whether it is confirmed and the reason shown. hint selects the
        // wording that blames the phone for blocking the clock.
        val (done, why) = when {
          confirmed -> true to null
          outcome is RoleCheck.Outcome.AlreadyThere ->
            false to "На это время уже стоит другой будильник"
          outcome is RoleCheck.Outcome.Earlier ->
            false to "Раньше звонит другой будильник — проверьте в «Часах»"
          outcome is RoleCheck.Outcome.NotSet -> false to (
            if (hint) {
              "Будильник не появился — похоже, телефон не дал ZenmeRex открыть «Часы». Проверьте в «Часах»"
            } else {
              "Будильника не видно среди будильников телефона — проверьте в «Часах»"
            }
          )
          else -> false to "Не удалось проверить — посмотрите в «Часах»"
        }
        // Unconfirmed alarms only offer to open the alarm list. A Cancel chosen by AlarmUndo.after
        // falls back to opening the list when no dismiss intent exists for this alarm.
        val undo = if (!confirmed) PhoneUndo.OpenAlarms
          else {
            val undone = AlarmUndo.after(action, outcome, now(), RoleProbe.dismissWorks(context))
            if (undone == PhoneUndo.Cancel && PhoneIntents.dismissAlarm(context, action) == null) {
              PhoneUndo.OpenAlarms
            } else {
              undone
            }
          }
        // until is set only for Cancel. told uses it as the notification timeout and undoOnce uses
        // it as the expected fire time.
        val local = PhoneLocal(
          status = PhoneActions.Status.Done,
          undo = undo,
          detail = why,
          until = if (undo == PhoneUndo.Cancel) moment else null,
          confirmed = done,
        )
        // away is true when the run was not tapped, which trialLine uses. notify posts the told
        // notification only for unattended runs, and only this branch asks for it.
        record(sessionId, r, local, !tapped, notify = unattended)
      }
      is PhoneActions.Action.Timer -> {
        // No clock app can take the timer intent.
        val intent = PhoneIntents.timer(context, action) ?: run {
          fail("на телефоне нет «Часов», которые ставят таймер")
          return
        }
        if (!start(launcher, intent)) {
          log(r, "«Часы»: SET_TIMER не открылся")
          fail("«Часы» не открылись")
          return
        }
        // Accepted, not proven: timers get no second check.
        val spoken = !unattended
        log(
          r,
          "«Часы»: SET_TIMER ${action.seconds} с «${action.label ?: ""}» отправлен" +
            (if (unattended) " из фона" else ""),
        )
        cancelNote(r.id)
        // A timer counts as confirmed only when tapped or started with the app visible. An
        // unattended timer gets a hint to start it by hand.
        val local = PhoneLocal(
          status = PhoneActions.Status.Done,
          undo = if (PhoneIntents.showTimers(context) != null) PhoneUndo.OpenTimers else null,
          detail = if (unattended) "Если таймер не идёт — запустите его в «Часах»" else null,
          confirmed = spoken,
        )
        record(sessionId, r, local, !tapped)
      }
      is PhoneActions.Action.Calendar -> {
        // calId is null when no writable calendar exists, and id is null when there is none or the
        // insert failed.
        val calId = PhoneIntents.writableCalendar(context)
        val id = calId?.let { PhoneIntents.insertEvent(context, it, action) }
        if (id != null) {
          log(r, "календарь №$calId: событие записано (№$id)")
          cancelNote(r.id)
          // The event id is stored before record, because undo deletes the event by this id.
          // putEvent does not republish the flow.
          journal.putEvent(r.id, id)
          val local = PhoneLocal(
            status = PhoneActions.Status.Done,
            undo = PhoneUndo.Cancel,
          )
          record(sessionId, r, local, !tapped)
          return
        }
        // Only a tap on the card may open the event form; otherwise the user is asked.
        if (tapped) {
          // Without a written event, only a tap opens the system event form.
          val intent = PhoneIntents.calendarForm(context, action) ?: run {
            fail("на телефоне нет календаря")
            return
          }
          // form describes the app that would handle the form. If that app is not a calendar, the
          // run fails instead of opening it.
          val form = PhoneIntents.formApp(context)
          val calendar = calId?.let { "№$it не записал" } ?: "не выбран"
          log(r, "календарь $calendar; форма — ${form?.label ?: "?"}" +
            (if (form != null && !form.calendar) " (не календарь)" else ""))
          if (form != null && !form.calendar) {
            // The form app is not a calendar, so it would not save an event.
            fail("на телефоне нет календаря для формы события — выберите календарь в «Ассистенте телефона»")
            return
          }
          if (!start(launcher, intent)) {
            fail("календарь не открылся")
            return
          }
          cancelNote(r.id)
          // The app name is added to the detail only when its label is not blank.
          val appName = form?.takeIf { it.label.isNotBlank() }?.let { " в «${it.label}»" }.orEmpty()
          val detail = "Открыта форма события$appName — сохраните его там"
          // Opened rather than Done, because the event exists only once the user saves the form.
          record(
            sessionId, r,
            l = PhoneLocal(status = PhoneActions.Status.Opened, undo = null, detail = detail),
          )
          return
        }
        // Untapped and not written: the started mark is cleared and the owner is asked with the
        // calendar reason, which is also kept in the note.
        journal.unstart(r.id)
        val why = calendarWhy(calId)
        note(r.id) { it.copy(why = why) }
        ask(sessionId, r, why)
      }
      is PhoneActions.Action.OpenApp -> {
        // No app matches the requested name.
        val intent = PhoneIntents.findApp(context, action.app) ?: run {
          fail("приложение «${action.app}» не найдено")
          return
        }
        // The label is cached before starting, so fail and later cards can name the app.
        val opens = PhoneIntents.appLabel(context, intent)
        // The label is kept so the card can name the app later.
        opens?.let { labels[r.id] = it }
        if (!start(launcher, intent)) {
          fail("приложение${opens?.let { " «$it»" } ?: ""} не открылось")
          return
        }
        // Taken from the component if the intent has one, otherwise from its package.
        val pkg = intent.component?.packageName ?: intent.`package`
        log(r, "открыто: ${opens ?: "?"} ($pkg)")
        cancelNote(r.id)
        record(sessionId, r, PhoneLocal(PhoneActions.Status.Done, null, label = opens))
      }
      is PhoneActions.Action.Settings -> {
        // Candidate intents are tried in order until one starts.
        val intent = PhoneIntents.settings(action.page).firstOrNull { start(launcher, it) }
        // Null means no candidate intent could be started.
        if (intent == null) {
          fail("настройки не открылись")
          return
        }
        // A page missing from SETTINGS_PAGES still counts as Done, with a detail saying that
        // general settings were opened.
        val known = PhoneActions.SETTINGS_PAGES.containsKey(action.page)
        log(r, "открыто: ${intent.action}")
        cancelNote(r.id)
        val local = PhoneLocal(
          status = PhoneActions.Status.Done,
          undo = null,
          detail = if (known) null else
            "Страницы «${action.page}» это приложение не знает — открыты общие настройки",
        )
        record(sessionId, r, local)
      }
      is PhoneActions.Action.Call -> {
        // No dialer can take the call intent.
        val intent = PhoneIntents.call(context, action) ?: run {
          fail("на телефоне нет звонилки")
          return
        }
        // Only ACTION_CALL places the call itself and is Done. Any other call intent leaves the
        // number dialled, so the outcome is Opened.
        val direct = intent.action == Intent.ACTION_CALL
        if (!start(launcher, intent)) {
          fail("звонилка не открылась")
          return
        }
        log(r, "звонилка: ${intent.action}")
        cancelNote(r.id)
        val local = if (direct) {
          PhoneLocal(status = PhoneActions.Status.Done, undo = null)
        } else {
          // The call screen comes up with the number dialled but the call still to be placed.
          PhoneLocal(
            status = PhoneActions.Status.Opened,
            undo = null,
            detail = "Номер набран — нажмите «Позвонить»",
          )
        }
        record(sessionId, r, local)
      }
    }
  }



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
        // Only a Done outcome can be undone. Declined, Opened and Cancelled return early.
        val l = journal.get(r.id) ?: return
        if (l.status != PhoneActions.Status.Done) return
        // A failed wake hold does not stop the undo. It is passed on so the log can mention it.
        val held = PhoneAwake.hold(context)
        try {
            undoOnce(launcher, sessionId, r, l, held)
        } finally {
            PhoneAwake.release()
        }
        // Runs after the hold is released, whatever undoOnce did.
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
        // An outcome without an undo kind does nothing.
        val kind = l.undo ?: return
        when (kind) {
            PhoneUndo.Cancel -> {
                val action = r.action
                // Событие календаря не гасится, а удаляется насовсем.
                if (action is PhoneActions.Action.Calendar) {
                    // The event is deleted by the id stored with putEvent. If none is stored or
                    // the delete fails, only a log line is written and the outcome stays Done.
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
                // Cancel is handled only for calendar events and alarms.
                if (action !is PhoneActions.Action.Alarm) return
                val alarm = action
                val intent = PhoneIntents.dismissAlarm(context, alarm)
                // The stored until is preferred. Without it the fire time is computed again from
                // the current time.
                val fireAt = l.until ?: PhoneActions.nextAlarmAt(alarm, now())
                // dismissed holds when the next system alarm falls in the minute starting at
                // fireAt. For example, with fireAt at 07:00:00.000 a next alarm at 07:00:00
                // matches and one at 07:01:00 does not.
                val before = nextAlarm()
                // Ближайший будильник телефона — наш, если он попадает в ту же минуту.
                val dismissed = before != null && before >= fireAt && before < fireAt + 60_000
                // Уже прозвеневший, не наш или не отправленный DISMISS_ALARM — открываем «Часы».
                if (intent == null || now() >= fireAt || !dismissed || !start(launcher, intent)) {
                    // Opens the alarm list instead when there is no dismiss intent, the alarm has
                    // already fired, the next alarm is not ours, or the intent fails to start.
                    // start is called only when the other checks pass.
                    AppLog.i(
                        "PhoneActions",
                        "${r.id}: «Часы» opened instead (rang=${now() >= fireAt}, nearest=$dismissed)",
                    )
                    log(r, "отмена: открыты «Часы» (прозвенел: ${if (now() >= fireAt) "да" else "нет"}, ближайший — наш: ${if (!dismissed) "нет" else "да"})")
                    PhoneIntents.showAlarms(context)?.let { start(launcher, it) }
                    return
                }
                // The start of the check window. probedLate below measures from here.
                val dismissAt = now()
                log(r, "отмена: DISMISS_ALARM по метке «${alarm.label ?: "ZenmeRex"}» отправлен" +
                    (if (held) "" else " (ZenmeRex не удержан)"))
                // Результат DISMISS_ALARM не сообщается: до четырёх раз с интервалом в секунду
                // смотрим, остался ли будильник среди ближайших.
                var next: Long? = before
                // Four readings one second apart, ending early once AlarmUndo.confirmed sees the
                // alarm gone.
                for (attempt in 1 until 5) {
                    delay(1_000)
                    next = nextAlarm()
                    if (AlarmUndo.confirmed(fireAt, before, next)) break
                }
                // Слишком поздняя проверка ничего не доказывает и не сохраняется.
                val probedLate = now() - dismissAt > 20_000
                // A check that finished more than 20 seconds after the dismiss proves nothing, so
                // it stores no probe. A timely confirmation stores dismiss as working and replaces
                // the outcome with Cancelled.
                if (!probedLate && AlarmUndo.confirmed(fireAt, before, next)) {
                    RoleProbe.saveDismissWorks(context, true)
                    log(r, "проверка отмены: будильника больше нет → отменено")
                    record(sessionId, r, PhoneLocal(PhoneActions.Status.Cancelled, null), replace = true)
                } else {
                    // A timely failure stores dismiss as not working. journal.put without a send
                    // replaces the undo with opening the list and clears the label, while any
                    // pending send already stored stays in place.
                    if (!probedLate) RoleProbe.saveDismissWorks(context, false)
                    log(r, "проверка отмены через ${(now() - dismissAt) / 1000} с: ближайший ${alarmTime(next)} → " +
                        if (probedLate) "проверка опоздала — не показательна" else "«Часы» не сняли будильник — дальше «Открыть «Часы»»")
                    AppLog.i("PhoneActions", "${r.id}: the phone still names the alarm or did not before — «Часы» opened")
                    PhoneIntents.showAlarms(context)?.let { start(launcher, it) }
                    journal.put(r.id, l.copy(
                        undo = PhoneUndo.OpenAlarms,
                        detail = "Отмена передана «Часам» — проверьте в их списке",
                        label = null,
                    ))
                }
            }
            // Both list undos only open the clock app and leave the outcome unchanged.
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
        away: Boolean = false,
        notify: Boolean = false,
        replace: Boolean = false,
    ) {
        // The first recorded outcome wins. Only replace, used by undo, may overwrite it.
        if (!replace && journal.has(r.id)) return
        // The chat text and the JSON meta are both built from the same outcome fields.
        val text = PhoneActions.resultText(
            r, l.status, deviceName, l.detail,
            label = l.label, confirmed = l.confirmed,
        )
        val meta: Map<String, JsonElement> = PhoneActions.resultMeta(
            r.id, l.status, r.action, deviceName, deviceId, l.detail, l.label, l.confirmed,
        )
        // A pending send is stored only when there is a session. Its local id comes from
        // resultLocalId(id, status), so a later Cancelled result gets a different id than Done.
        journal.put(
            r.id, l,
            if (sessionId == "") null
            else Journal.Send(sessionId, text, JsonObject(meta), PhoneActions.resultLocalId(r.id, l.status)),
        )
        AppLog.i(
            "PhoneActions",
            "${r.id}: ${l.status.wire}${if (l.confirmed) "" else " unconfirmed"}${l.detail?.let { " ($it)" } ?: ""}",
        )
        // The log keeps the part of the text after the first "] " and before " (phone_action".
        log(r, "итог: " + text.substringAfter("] ").substringBefore(" (phone_action") +
            (if (sessionId == "") "" else " → ассистенту"))
        // Without a session, the outcome is a trial, and its line is saved for the role probe.
        if (sessionId == "") trialLine(r, l, away)
        if (notify) told(sessionId, r, l)
        // Flushes in the background after every record, including ones that add no send.
        scope.launch { flushUnsent() }
    }



    /**
     * Итог пробной просьбы-будильника — строкой для RoleProbe, вне чатов.
     */
    private fun trialLine(
        r: PhoneActions.Request,
        l: com.zenmerex.app.core.phone.PhoneLocal,
        away: Boolean,
    ) {
        // Only alarm trials produce a line, stamped with the current local time.
        val alarm = r.action as? PhoneActions.Action.Alarm ?: return
        val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(now()))
        val what = "будильник на ${PhoneActions.hhmm(alarm.hour, alarm.minute)}"
        // The first case that applies wins: failed, confirmed while away, confirmed while the app
        // was visible, or unconfirmed with its detail.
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
        // Iterates over one snapshot from unsent(). A send stored after the snapshot waits for the
        // next flush.
        if (!sending.tryLock()) return
        try {
            for ((localId, send) in journal.unsent()) {
                // An exception from enqueue only marks that send as not sent yet. The loop goes on
                // with the next one.
                runCatching {
                    client.enqueue(send.sessionId, send.text, Delivery.Send, meta = send.meta, localId = send.localId)
                }.onSuccess {
                    // sent clears the send only if its local id still matches, so a newer send
                    // stored for the same request is kept.
                    journal.sent(localId, send.localId)
                    log(localId, send.text.substringAfter("— ", "")
                        .substringBefore(" (phone_action").substringBefore(". "),
                        "итог отдан в очередь чата")
                }.onFailure { e ->
                    AppLog.w("PhoneActions", "outcome of $localId not sent yet", e)
                    // The journal title is the part of the text after the first "— ", cut before "
                    // (phone_action" and before the first ". ".
                    val id = send.text.substringAfter("— ", "")
                        .substringBefore(" (phone_action").substringBefore(". ")
                    if (unsentLogged.add(localId)) {
                        log(localId, id, "итог не отправлен: ${e::class.java.simpleName} — повтор при следующем изменении чатов")
                    }
                }
            }
        } finally {
            sending.unlock()
        }
    }

    // Masking with 0x3fffffff clears the top two bits, giving an id from 0 to 1,073,741,823.
    // Adding 1 to 3 for the PendingIntent request codes then cannot overflow Int.
    private fun noteId(requestId: String): Int =
        "phone:$requestId".hashCode() and 0x3fffffff

    // Failures are kept in the returned Result and never thrown.
    private fun cancelNote(requestId: String): Result<Unit> = runCatching {
        NotificationManagerCompat.from(context).cancel(noteId(requestId))
    }

    // Below API 33 posting needs no runtime permission.
    private fun canPost(): Boolean = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    // Имя ассистента чата sessionId из настроек аккаунта, иначе «Ассистент».
    private fun assistantName(sessionId: String): String {
        // Falls back to the generic assistant name when the session is unknown or the account
        // settings have no name for it.
        val session = client.sessions.value[sessionId] ?: return "Ассистент"
        return Assistants.nameOf(client.accountSettings.value, session) ?: "Ассистент"
    }

    // Под замком приложения уведомления не показывают подробностей.
    private fun locked(): Boolean = AppLock.current?.contentHidden() == true

    // PendingIntents are matched by request code and intent, not by extras, so each operation gets
    // its own code. FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent.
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
            // Without a session, the intent only brings MainActivity forward.
            if (sessionId.isNotEmpty()) {
                action = "com.zenmerex.app.OPEN_SESSION"
                putExtra("sessionId", sessionId)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // canPost is checked before markAsked, so without the permission the request stays unasked and
    // a later scan tries again. Once asked, the flag is persisted and no second notification is
    // ever posted.
    private fun ask(sessionId: String, r: PhoneActions.Request, why: String?) {
        if (!canPost() || !journal.markAsked(r.id, why)) return
        Channels.ensure(context)
        // The timeout is the time left to the deadline, at least one second. For example, a
        // deadline 500 ms away gives 1000.
        val builder = NotificationCompat.Builder(context, "agent_attention")
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(assistantName(sessionId))
            .setContentIntent(openChat(sessionId))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Уведомление прячется само к дедлайну просьбы.
            .setTimeoutAfter((r.deadline - now()).coerceAtLeast(1000L))
        // While locked, the notification shows only a generic line and has no action buttons.
        if (locked()) {
            builder.setContentText("Просьба к телефону — откройте ZenmeRex")
        } else {
            // The run and decline buttons use noteId+1 and noteId+2 as request codes.
            val question = PhoneActions.question(r.action, label = label(r))
            builder
                .setContentText(question)
                .setStyle(NotificationCompat.BigTextStyle().bigText(listOfNotNull(question, r.reason, why).joinToString("\n")))
                .addAction(0, PhoneActions.verb(r.action), op("run", sessionId, r, noteId(r.id) + 1))
                .addAction(0, "Не надо", op("decline", sessionId, r, noteId(r.id) + 2))
        }
        runCatching {
            NotificationManagerCompat.from(context).notify(noteId(r.id), builder.build())
        }.onFailure { AppLog.w("PhoneActions", "ask", it) }
    }

    // Итог выполненной просьбы; не показывается, если этот чат уже открыт на экране.
    private fun told(sessionId: String, r: PhoneActions.Request, l: PhoneLocal) {
        // Skipped when the app is visible with this very chat open.
        if (!canPost() || (ForegroundChat.isAppVisible() && ForegroundChat.sessionId == sessionId)) return
        Channels.ensure(context)
        // Uses the same notification id as ask, so it replaces any asking notification for the
        // request.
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
            // A confirmed outcome is titled as done. An unconfirmed one asks to check and shows
            // its detail.
            if (l.confirmed) {
                builder
                    .setContentTitle("Готово: $summary")
                    .setContentText(assistantName(sessionId))
            } else {
                builder
                    .setContentTitle("Проверьте: $summary")
                    .setContentText(l.detail ?: "Не удалось проверить — посмотрите в «Часах»")
            }
            // The undo button uses request code noteId+3, apart from the run and decline buttons.
            val undo = when (l.undo) {
                null -> null
                PhoneUndo.Cancel -> "Отменить"
                PhoneUndo.OpenAlarms -> "Открыть «Часы»"
                PhoneUndo.OpenTimers -> "Открыть таймеры"
            }
            if (undo != null) {
                builder.addAction(0, undo, op("undo", sessionId, r, noteId(r.id) + 3))
            }
            // An outcome with until disappears at that time, which is the moment undo would no
            // longer apply.
            l.until?.let { until ->
                builder.setTimeoutAfter((until - now()).coerceAtLeast(1000L))
            }
        }
        runCatching {
            NotificationManagerCompat.from(context).notify(noteId(r.id), builder.build())
        }.onFailure { AppLog.w("PhoneActions", "told", it) }
    }

	/**
	 * Keeps phone action records in shared preferences and publishes their local states.
	 */
	class Journal(context: Context) {
		/**
		 * Each record is stored under the key "a." followed by the request id, as a JSON object
		 * string.
		 */
		private val sp = context.getSharedPreferences("phone-actions", Context.MODE_PRIVATE)
		/** Local states of all recorded actions, keyed by id. */
		val flow: MutableStateFlow<Map<String, PhoneLocal>> =
			MutableStateFlow(all().mapNotNull { (k, o) -> localOf(o)?.let { k to it } }.toMap())

		/**
		 * Keys without the prefix, and values that are not strings or do not parse as JSON
		 * objects, are skipped.
		 */
		private fun all(): Map<String, JsonObject> = sp.all.mapNotNull { (k, v) ->
			if (!k.startsWith("a.")) return@mapNotNull null
			(v as? String)?.let { runCatching { hJson.parseToJsonElement(it).jsonObject }.getOrNull()?.let { k.removePrefix("a.") to it } }
		}.toMap()

		/**
		 * Returns null when the status is missing or unknown. confirmed is true unless "false" is
		 * stored, and an unknown undo name becomes null.
		 */
		private fun localOf(o: JsonObject): PhoneLocal? {
			val st = PhoneActions.Status.of((o["status"] as? JsonPrimitive)?.content) ?: return null
			val undo = (o["undo"] as? JsonPrimitive)?.content?.let { n -> PhoneUndo.entries.find { it.name == n } }
			return PhoneLocal(
				st, undo,
				(o["detail"] as? JsonPrimitive)?.content,
				(o["until"] as? JsonPrimitive)?.content?.toLongOrNull(),
				(o["confirmed"] as? JsonPrimitive)?.content != "false",
				(o["label"] as? JsonPrimitive)?.content,
			)
		}

		/**
		 * Rebuilds the whole map from preferences, so every subscriber sees the stored state after
		 * a change.
		 */
		private fun publish() {
			flow.value = all().mapNotNull { (k, o) -> localOf(o)?.let { k to it } }.toMap()
		}

		/** Reports whether the requested local state exists. */
		fun has(id: String): Boolean = all()[id]?.let { localOf(it) } != null

		/** Reports whether the action has been asked about. */
		fun asked(id: String): Boolean = all()[id]?.get("asked") != null

		/** Reports whether execution has started for the id. */
		fun started(id: String): Boolean = all()[id]?.get("started") != null

		/** Marks the action as started. */
		fun markStarted(id: String) {
			// Merges into the existing object, so asked, why and event entries survive. The
			// timestamp is refreshed.
			write(
				id,
				LinkedHashMap<String, JsonElement>(all()[id] ?: emptyMap()).apply {
					this["started"] = JsonPrimitive(true)
					this["at"] = JsonPrimitive(System.currentTimeMillis())
				},
			)
		}

		/** Clears the started mark, if any. */
		fun unstart(id: String) {
			// Writes only if a started entry was actually removed.
			val o = all()[id] ?: return
			val next = LinkedHashMap<String, JsonElement>(o)
			if (next.remove("started") != null) write(id, next)
		}

		/** Returns the requested local state when present. */
		fun get(id: String): PhoneLocal? = all()[id]?.let { localOf(it) }

		/** Returns the stored event id, or null when none was saved. */
		fun event(id: String): Long? = (all()[id]?.get("event") as? JsonPrimitive)?.content?.toLongOrNull()

		/**
		 * apply() updates the in-memory preferences at once and writes to disk later, so the next
		 * all() already sees the change.
		 */
		private fun write(id: String, o: Map<String, JsonElement>) {
			sp.edit().putString("a.$id", JsonObject(o).toString()).apply()
		}

		/**
		 * Writes the local state of an action, with an optional pending send, and publishes it.
		 */
		fun put(id: String, l: PhoneLocal, send: Send? = null) = synchronized(this) {
			// Runs under the journal's lock and merges with the stored object, so started, asked,
			// why, event and any earlier send are kept. Absent optional fields are removed.
			val o = LinkedHashMap<String, JsonElement>(all()[id] ?: emptyMap())
			o["status"] = JsonPrimitive(l.status.wire)
			if (l.undo != null) o["undo"] = JsonPrimitive(l.undo.name) else o.remove("undo")
			if (l.detail != null) o["detail"] = JsonPrimitive(l.detail) else o.remove("detail")
			if (l.until != null) o["until"] = JsonPrimitive(l.until) else o.remove("until")
			// confirmed is stored only when false, matching localOf's default of true.
			if (!l.confirmed) o["confirmed"] = JsonPrimitive(false) else o.remove("confirmed")
			if (l.label != null) o["label"] = JsonPrimitive(l.label) else o.remove("label")
			// The refreshed timestamp delays pruning and moves this record later in unsent's
			// order.
			o["at"] = JsonPrimitive(System.currentTimeMillis())
			// The pending send is stored so it can be resent later; sent() removes it.
			if (send != null) o["send"] = JsonObject(
				mapOf("sid" to JsonPrimitive(send.sessionId), "text" to JsonPrimitive(send.text), "meta" to JsonObject(send.meta), "localId" to JsonPrimitive(send.localId)),
			)
			write(id, o)
			publish()
		}

		/** Stores the id of the event tied to the action. */
		fun putEvent(id: String, eventId: Long) {
			val o = LinkedHashMap<String, JsonElement>(all()[id] ?: emptyMap())
			o["event"] = JsonPrimitive(eventId.toString())
			o["at"] = JsonPrimitive(System.currentTimeMillis())
			write(id, o)
		}

		/** Reason stored with the request, or null if none. */
		fun why(id: String): String? = (all()[id]?.get("why") as? JsonPrimitive)?.content

		/** Returns true only when this transitions the state from unasked to asked. */
		fun markAsked(id: String, why: String? = null): Boolean {
			// Returns false when already asked, leaving the stored reason untouched.
			val o = LinkedHashMap<String, JsonElement>(all()[id] ?: emptyMap())
			if (o["asked"] != null) return false
			o["asked"] = JsonPrimitive(true)
			if (why != null) o["why"] = JsonPrimitive(why)
			o["at"] = JsonPrimitive(System.currentTimeMillis())
			write(id, o)
			return true
		}

		/** Returns the pending sends, oldest first. */
		fun unsent(): List<Pair<String, Send>> = all().mapNotNull { (id, o) ->
			val s = o["send"] as? JsonObject ?: return@mapNotNull null
			// A record without a timestamp sorts first because it counts as 0.
			val at = (o["at"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
			Triple(id, at, Send(
				(s["sid"] as JsonPrimitive).content,
				(s["text"] as JsonPrimitive).content,
				(s["meta"] as? JsonObject) ?: emptyMap(),
				(s["localId"] as JsonPrimitive).content,
			))
		}.sortedBy { it.second }.map { it.first to it.third }

		/** Clears the pending send only if it is still the one with [localId]. */
		fun sent(id: String, localId: String) {
			// Under the same lock as put, so a send put in between is not cleared by a stale
			// confirmation.
			synchronized(this) {
				val o = all()[id] ?: return
				if (((o["send"] as? JsonObject)?.get("localId") as? JsonPrimitive)?.content != localId) return
				write(id, LinkedHashMap<String, JsonElement>(o).apply { remove("send") })
			}
		}

		/** Removes records last written more than 48 hours before [now]. */
		fun prune(now: Long) {
			// Removes records whose last timestamp is more than 48 hours (172,800,000 ms) old. A
			// record without a timestamp counts as 0 and is always removed. The flow is
			// republished afterwards.
			val e = sp.edit()
			for ((id, o) in all()) {
				val at = (o["at"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
				if (now - at > 48 * 3_600_000L) e.remove("a.$id")
			}
			e.apply()
			publish()
		}

		/**
		 * A pending chat message: its session, text, meta, and the local id that Journal.sent must
		 * match.
		 */
		data class Send(
			/** Session the text is sent to. */
			val sessionId: String,
			val text: String,
			val meta: Map<String, kotlinx.serialization.json.JsonElement>,
			val localId: String,
		)
	}
}
