package com.zenmerex.app.phone

import android.content.Context
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.phone.PhoneActionHost
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import com.zenmerex.app.core.phone.PhoneNote
import com.zenmerex.app.core.phone.PhoneUndo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Реализует [PhoneActionHost]: превращает запросы из ленты в действия на телефоне.
 */
class PhoneActionRunner(
    private val context: Context,
    internal val now: () -> Long,
    private val visible: () -> Boolean,
    private val screen: () -> PhoneScreen,
    private val scope: CoroutineScope,
    private val journal: Journal,
    private val log: PhoneLogStore,
) : PhoneActionHost {
    private val notesNow = MutableStateFlow<Map<String, PhoneNote>>(emptyMap())
    private val decided = ConcurrentHashMap<String, PhoneActions.Plan>()

    /**
     * Shared by every runner in the process, so a started request missing from this set has no
     * executor anywhere in the process.
     */
    companion object {
        /** Id запросов, которые исполняются прямо сейчас. */
        private val doing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    override fun run(sessionId: String, r: PhoneActions.Request) {
        // Started by a tap, so perform gets tapped = true. The Auto path passes false.
        scope.launch(Dispatchers.Main) { perform(context, sessionId, r, tapped = true) }
    }

    /**
     * Проходит по запросам сессии: новые решаются, начатые без исполнителя
     * отмечаются прерванными, для уже спрошенных причина возвращается в уведомление.
     */
    private suspend fun scan(sessionId: String) {
        val msgs = rows(sessionId)
        val receipts = PhoneActions.results(msgs)

        // Requests are handled in sequence order, whatever order rows returns.
        msgs.sortedBy { it.seq }.forEach { m ->
            val r = PhoneActions.parse(m) ?: return@forEach
            // A recorded outcome is final, and the request is never decided again.
            if (journal.has(r.id)) return@forEach

            if (journal.started(r.id)) {
                // Started but not being executed: the executor went away before checking, so the
                // request is closed as interrupted instead of run again.
                if (r.id !in doing) interrupted(sessionId, r)
                return@forEach
            }
            if (journal.asked(r.id)) {
                // A reason already on the note is kept and not overwritten.
                journal.why(r.id)?.let { if (notesNow.value[r.id]?.why == null) note(r.id) { n -> n.copy(why = it) } }
                return@forEach
            }
            // Результат уже есть — уведомление больше не нужно.
            if (receipts[r.id] != null) { cancelNote(r.id); return@forEach }

            val source = PhoneActions.sourceDevice(msgs, r.seq)
            val isAssistant = PhoneAssistant.isAssistant(context)
            val roleGranted = RoleProbe.probe(context)
            val trampolines = BackgroundWindows.allowed(context)
            val requests = BackgroundWindows.requestsOk(context)
            // Для календарного запроса нужен календарь, доступный для записи.
            val calendarOk = r.action !is PhoneActions.Action.Calendar ||
                PhoneIntents.writableCalendar(context) != null
            val decision = PhoneActions.decide(
                r, now(), isAssistant, source, deviceId,
                executed = false,
                calendarWrite = calendarOk,
                backgroundStart = requests,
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
                val plan = when (decision.plan) {
                    PhoneActions.Plan.Auto -> "сразу"
                    PhoneActions.Plan.Ask -> "карточка и уведомление"
                    else -> "только карточка"
                }
                val why = decision.why?.let { " ($it)" } ?: ""
                // Each initializer still reads the raw value it shadows, so these log strings
                // never feed back into the decision.
                val source = when {
                    source == null -> "неизвестно откуда"
                    source == deviceId -> "этот телефон"
                    else -> "другое устройство"
                }
                val assistant = if (isAssistant) "ZenmeRex" else "другое приложение"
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

            // A reason goes on the note only for plans that show a card.
            if (decision.plan == PhoneActions.Plan.Ask || decision.plan == PhoneActions.Plan.Show)
                decision.why?.let { w -> note(r.id) { n -> n.copy(why = w) } }
            when (decision.plan) {
                PhoneActions.Plan.Auto -> withContext(Dispatchers.Main) {
                    perform(context, sessionId, r, false)
                }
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
        cal != null -> "Календарь не принял событие — добавьте его нажатием"
        PhoneIntents.chosenCalendar(context) == -1L -> "В настройках выбрано «Спрашивать»"
        else -> "Календарь для событий не выбран"
    }

    /**
     * Запрос начат, но исполнитель пропал до проверки: сообщаем об этом в ленте и
     * записываем итог с подсказкой, где проверить. Через час после срока не трогаем.
     */
    private fun interrupted(sessionId: String, r: PhoneActions.Request) {
        // 3600000 ms is one hour. A request whose outcome is already recorded, or whose deadline
        // passed more than an hour ago, is left alone.
        if (journal.has(r.id) || now() >= r.deadline + 3600000L) return
        log(r, "прервано: ZenmeRex закрылся, не дождавшись проверки")
        val (confirmed, text) = when {
            r.action is PhoneActions.Action.Alarm ->
                PhoneUndo.OpenAlarms to "Не удалось проверить — посмотрите в «Часах»"
            r.action is PhoneActions.Action.Timer ->
                (if (PhoneIntents.showTimers(context) != null) PhoneUndo.OpenTimers else null) to
                    "Не удалось проверить — посмотрите в «Часах»"
            else -> null to "Не удалось проверить — посмотрите, получилось ли"
        }
        record(sessionId, r, PhoneLocal(PhoneActions.Status.Done, confirmed, text, verified = false))
    }

}
