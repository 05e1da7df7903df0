package com.zenmerex.app.phone

import android.content.Context
import android.content.Intent
import com.zenmerex.app.core.phone.PhoneActionHost
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import com.zenmerex.app.core.phone.PhoneUndo
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

/** Carries out the `phone` block's actions on this device. */
class PhoneActionRunner(
  private val context: Context,
  private val now: () -> Long,
  private val visible: () -> Boolean,
  private val screen: () -> PhoneScreen,
  private val journal: Journal,
  private val log: PhoneLogStore,
  labels: ConcurrentHashMap<String, String>,
) : PhoneActionHost {

  private val labels = labels

  companion object

  private suspend fun performOnce(launcher: Context, sessionId: String, r: PhoneActions.Request, tapped: Boolean) {
    val fail: (String) -> Unit = { why -> ask(sessionId, r, why) }
    // Unattended: neither tapped on a card nor with the app in front of the user.
    val unattended = if (tapped) false else !visible()
    // Taken once, before the action, so the log shows the screen state at send time.
    val screen = screen()
    when (val action = r.action) {
      is PhoneActions.Action.Alarm -> {
        val intent = PhoneIntents.alarm(context, action) ?: run {
          fail("на телефоне нет «Часов», которые ставят будильник")
          return
        }
        val moment = PhoneActions.nextAlarmAt(action, now())
        // Read before the intent is sent, so a change in the next alarm can be told apart from one
        // that was already there.
        val before = nextAlarm()
        val expected = RoleCheck.Alarm(action.hour, action.minute, moment)
        if (!start(launcher, intent)) {
          log(r, "«Часы»: SET_ALARM не открылся")
          fail("«Часы» не открылись")
          return
        }
        // The intent only says it was accepted; whether the alarm was written is checked below.
        val asked = now()
        log(
          r,
          "«Часы»: SET_ALARM ${PhoneActions.hhmm(action.hour, action.minute)} «${action.label ?: "ZenmeRex"}»" +
            (if (action.days.isEmpty()) "" else " дни ${action.days}") +
            " отправлен${if (unattended) " из фона" else ""} · " +
            "ближайший был ${alarmTime(before)} · ${screen.words}",
        )
        // The next alarm is re-read once a second, for up to eight seconds, until it settles.
        var after = before
        var outcome: RoleCheck.Outcome = RoleCheck.Outcome.NotSet(expected)
        // The loop stops at the first outcome other than NotSet; if all eight reads stay NotSet,
        // NotSet is kept, so the wait is at least eight seconds.
        for (attempt in 1..8) {
          delay(1_000)
          after = nextAlarm()
          outcome = RoleCheck.outcome(expected, before, after, TimeZone.getDefault(), now(), asked)
          if (outcome !is RoleCheck.Outcome.NotSet) break
        }
        // Whole seconds by integer division, e.g. 8 400 ms gives 8.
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
        // An unconfirmed alarm can only be sent to the alarm list. A Cancel undo needs a dismiss
        // intent, so without one it falls back to the alarm list too.
        val undo = if (!confirmed) PhoneUndo.OpenAlarms
          else {
            val undone = AlarmUndo.after(action, outcome, now(), RoleProbe.dismissWorks(context))
            if (undone == PhoneUndo.Cancel && PhoneIntents.dismissAlarm(context, action) == null) {
              PhoneUndo.OpenAlarms
            } else {
              undone
            }
          }
        val local = PhoneLocal(
          status = PhoneActions.Status.Done,
          undo = undo,
          detail = why,
          undoUntil = if (undo == PhoneUndo.Cancel) moment else null,
          warn = done,
        )
        record(sessionId, r, local, !tapped, notify = unattended)
      }
      is PhoneActions.Action.Timer -> {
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
        val local = PhoneLocal(
          status = PhoneActions.Status.Done,
          undo = if (PhoneIntents.showTimers(context) != null) PhoneUndo.OpenTimers else null,
          detail = if (unattended) "Если таймер не идёт — запустите его в «Часах»" else null,
          warn = spoken,
        )
        record(sessionId, r, local, !tapped)
      }
      is PhoneActions.Action.Calendar -> {
        val calId = PhoneIntents.writableCalendar(context)
        val id = calId?.let { PhoneIntents.insertEvent(context, it, action) }
        if (id != null) {
          log(r, "календарь №$calId: событие записано (№$id)")
          cancelNote(r.id)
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
          val intent = PhoneIntents.calendarForm(context, action) ?: run {
            fail("на телефоне нет календаря")
            return
          }
          val form = PhoneIntents.formApp(context)
          // A calendar id here means a direct insert was tried and failed; none means no writable
          // calendar was found.
          val calendar = calId?.let { "№$it не записал" } ?: "не выбран"
          log(r, "календарь $calendar; форма — ${form?.label ?: "?"}" +
            (if (form != null && !form.calendar) " (не календарь)" else ""))
          // Checked before start so a form that cannot save an event is never opened.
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
          // Empty when the form app is unknown or has a blank label.
          val appName = form?.takeIf { it.label.isNotBlank() }?.let { " в «${it.label}»" }.orEmpty()
          val detail = "Открыта форма события$appName — сохраните его там"
          record(
            sessionId, r,
            local = PhoneLocal(status = PhoneActions.Status.Opened, undo = null, detail = detail),
          )
          return
        }
        // Without a tap the form is not opened: the journal entry is undone and the note gets the
        // reason before the user is asked.
        journal.unstart(r.id)
        val why = calendarWhy(calId)
        note(r.id) { it.copy(detail = why) }
        ask(sessionId, r, why)
      }
      is PhoneActions.Action.OpenApp -> {
        val intent = PhoneIntents.findApp(context, action.app) ?: run {
          fail("приложение «${action.app}» не найдено")
          return
        }
        val opens = PhoneIntents.appLabel(context, intent)
        // The label is kept so the card can name the app later.
        opens?.let { labels[r.id] = it }
        if (!start(launcher, intent)) {
          fail("приложение${opens?.let { " «$it»" } ?: ""} не открылось")
          return
        }
        // An explicit component wins; otherwise the intent's package, which may be null.
        val pkg = intent.component?.packageName ?: intent.`package`
        log(r, "открыто: ${opens ?: "?"} ($pkg)")
        cancelNote(r.id)
        record(sessionId, r, PhoneLocal(PhoneActions.Status.Done, null, opens = opens))
      }
      is PhoneActions.Action.Settings -> {
        // Candidate intents are tried in order until one starts.
        val intent = PhoneIntents.settings(action.page).firstOrNull { start(launcher, it) }
        if (intent == null) {
          fail("настройки не открылись")
          return
        }
        // An unknown page still opens whatever intent started, and the detail says general
        // settings were shown.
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
        val intent = PhoneIntents.call(context, action) ?: run {
          fail("на телефоне нет звонилки")
          return
        }
        // Read before start: ACTION_CALL places the call itself, any other action only dials.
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
}
