/*
 * Turns assistants' automations, "at" scheduled messages and nightly works into calendar entries,
 * and provides helpers that filter and display them. build gathers the three kinds of entry for
 * the window from..to. It then marks each timed entry with waitsFor when the entry falls inside
 * one of the owner's quiet windows from Quiet, and sorts the result by start. items converts
 * entries to Event plan items, together filters them for the shared plan, and next keeps the
 * nearest entry of each series. runTimes expands a single automation's cron or interval schedule
 * into instants, with Cron doing the five-field parsing and day matching.
 */
package com.zenmerex.app.core.plans

import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MessageSources
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

/**
 * Расписание ассистентов Happier как активности на календаре: запуски автоматизаций,
 * запланированные сообщения и ночные работы.
 *
 * Отдельным слоем ([Layer.Assistants]): не смешиваем со своими делами. Сами активности —
 * plan-item с id-префиксом [ID_PREFIX], сгенерированные при показе.
 */
object AssistantPlans {
    /**
     * Every generated id starts with this prefix; isAssistants checks it, so Quiet.windows can
     * leave assistant items out and an assistant entry never opens a quiet window of its own.
     */
    const val ID_PREFIX = "asst:"
    const val DENSE_INTERVAL_MS = 3 * 60 * 60 * 1000L

    /** Ночные работы от старта сна [start]: название, время начала и продолжительность в минутах. */
    fun nightWorks(start: LocalTime = AssistantSleepTime.DEFAULT): List<Triple<String, LocalTime, Long>> = listOf(
        Triple("Сон: уборка памяти", start, 30L),
        Triple("Обновление памяти", start.plusMinutes(30), 90L),
    )

    /**
     * [nightStart] — момент начала ночных работ, [nightZone] — зона, в которой он задан;
     * null → [zone].
     */
    fun build(
        assistants: List<Assistants.Assistant>,
        automations: List<HappierClient.Automation>,
        scheduled: Map<String, List<ScheduledItem>>,
        from: Instant,
        to: Instant,
        zone: ZoneId,
        personal: Collection<PlanItem> = emptyList(),
        hasNightWorks: (Assistants.Assistant) -> Boolean = { false },
        nightStart: LocalTime = AssistantSleepTime.DEFAULT,
        nightZone: ZoneId? = null,
    ): List<Entry> {
        // Automations and scheduled messages are joined to assistants by session id; anything
        // whose session has no assistant is dropped, and if two assistants share a session id,
        // associateBy keeps the last one.
        val byId = assistants.associateBy { it.session.id }
        val out = mutableListOf<Entry>()

        // Расписание: включённые автоматизации с существующей сессией. Слот без времени
        // (dayOnly) подписываем частотой.
        for (a in automations) {
            if (!a.enabled) continue
            val sid = a.existingSessionId ?: continue
            val assistant = byId[sid] ?: continue
            for (t in SchedulePlans.times(a, from, to, zone)) {
                // A dayOnly slot of an Interval schedule shows its period in whole minutes, using
                // integer division: everyMs 5_400_000 gives "каждые 90 мин", and 90_500 gives
                // "каждые 1 мин".
                val title = if (!t.dayOnly) {
                    a.name
                } else {
                    (a.schedule as? HappierClient.Schedule.Interval)?.let {
                        "${a.name} · каждые ${it.everyMs / 60_000} мин"
                    } ?: "${a.name} · несколько раз в день"
                }
                // The id holds the automation id and the start in epoch millis, so each occurrence
                // gets its own id; series is the automation id, so next keeps one entry per
                // automation.
                out += Entry(
                    "$ID_PREFIX${a.id}:${t.start.toEpochMilli()}", assistant, Kind.Schedule, title, t.start,
                    dayOnly = t.dayOnly,
                    series = a.id,
                )
            }
        }

        // Запланированные на момент сообщения: автоматизации и будильники.
        for ((sessionId, items) in scheduled) {
            val assistant = byId[sessionId] ?: continue
            for (sm in items) {
                // Only messages with status "scheduled" and trigger "at" become entries; every
                // other status or trigger is skipped.
                if (sm.status != "scheduled" || sm.trigger != "at") continue
                val instant = Instant.ofEpochMilli(sm.deliverAt)
                // Both ends are inclusive: a message delivered exactly at from or at to is kept.
                if (instant.isBefore(from) || instant.isAfter(to)) continue
                // A message whose source cannot be parsed is dropped rather than shown without a
                // title.
                val src = MessageSources.parse(sm.raw?.get("meta"), sm.localId, sm.text) ?: continue
                val what = when (src.kind) {
                    MessageSources.Kind.Automation -> src.title
                    else -> "Будильник: ${src.title}"
                }
                // Automation sources stay Schedule with a plain title; every other source kind
                // becomes Alarm with the "Будильник:" prefix added on the line above.
                val kind = if (src.kind == MessageSources.Kind.Automation) Kind.Schedule else Kind.Alarm
                // series defaults to this id, so each message forms its own series in next.
                out += Entry("$ID_PREFIX$sessionId:${sm.localId}", assistant, kind, what, instant)
            }
        }

        // Ночная работа: на каждый день окна, старт + продолжительность. Время ночи — в зоне
        // [nightZone], если она задана, иначе в [zone].
        for (a in assistants) {
            if (!hasNightWorks(a)) continue
            // Days are counted in zone, but each start is resolved in nightZone when that is set.
            // If the two zones differ, a start near the window edge can land outside from..to and
            // is then skipped by the check below.
            var day = from.atZone(zone).toLocalDate()
            val endDay = to.atZone(zone).toLocalDate()
            while (!day.isAfter(endDay)) {
                for ((title, lt, minutes) in nightWorks(nightStart)) {
                    // With nightStart 03:00 the day gets two entries: 03:00 lasting 30 minutes and
                    // 03:30 lasting 90 minutes, both taken as local times in the night zone.
                    val start = day.atTime(lt).atZone(nightZone ?: zone).toInstant()
                    if (start.isBefore(from) || start.isAfter(to)) continue
                    // series is built from the assistant and the title, so next returns the coming
                    // run of each night work separately, not one per assistant.
                    out += Entry(
                        id = "$ID_PREFIX${a.session.id}:night:$day:${lt.hour}${lt.minute}",
                        assistant = a,
                        kind = Kind.Night,
                        title = title,
                        start = start,
                        end = start.plusSeconds(minutes * 60),
                        series = "night:${a.session.id}:$title",
                    )
                }
                day = day.plusDays(1)
            }
        }
        // Тихое окно: активность, попавшая в событие владельца, ждёт под ним. Окно берём на
        // 12 часов шире — событие владельца может начаться накануне.
        val notBefore = from.minusSeconds(12 * 60 * 60)
        val quiet = Quiet.windows(personal, notBefore, to, zone)
        // dayOnly entries are never pinned; a timed entry gets the title of the first quiet window
        // that covers its start.
        val pinned = out.map { e ->
            val at = if (e.dayOnly) null else Quiet.at(quiet, e.start)
            if (at != null) e.copy(waitsFor = at) else e
        }
        // sortedBy is stable, so entries with the same start keep the order they were built in:
        // schedule first, then messages, then night works.
        return pinned.sortedBy { it.start }
    }

    /** Активности как plan-item событий в зоне [zone]. */
    fun items(entries: List<Entry>, zone: ZoneId): List<PlanItem> = entries.map { e ->
        val at = e.start.atZone(zone)
        // A dayOnly entry is written as a bare ISO date with no end; a timed one is written
        // through PlanWhen in zone. createdAt and updatedAt are fixed at 0, and by carries the
        // assistant's session id.
        PlanItem(
            id = e.id,
            type = PlanType.Event,
            title = e.title,
            at = if (e.dayOnly) at.toLocalDate().toString() else PlanWhen.write(at.toLocalDate(), at.toLocalTime(), zone),
            end = if (e.dayOnly) null else e.end?.atZone(zone)?.let { PlanWhen.write(it.toLocalDate(), it.toLocalTime(), zone) },
            tz = zone.id,
            createdAt = 0L,
            updatedAt = 0L,
            by = e.assistant.session.id,
        )
    }

    fun isAssistants(item: PlanItem): Boolean = item.id.startsWith(ID_PREFIX)

    /** Остаются в общем плане. Ночные работы — только когда ждут под событием владельца. */
    fun together(entries: List<Entry>): List<Entry> =
        entries.filter { it.kind != Kind.Night || it.waitsFor != null }

    /**
     * Ближайшая активность из каждой серии: для строк без времени — начиная с сегодняшнего
     * дня, для остальных — начиная с [now].
     */
    fun next(entries: List<Entry>, now: Instant, zone: ZoneId): List<Entry> {
        val today = now.atZone(zone).toLocalDate()
        // A dayOnly entry counts for all of today, while a timed one must start at or after now.
        // Series whose entries are all in the past disappear, and the earliest remaining entry of
        // each series is kept.
        return entries
            .filter { e ->
                if (e.dayOnly) !e.start.atZone(zone).toLocalDate().isBefore(today)
                else !e.start.isBefore(now)
            }
            .groupBy { it.series }
            .values
            .map { run -> run.minBy { it.start } }
            .sortedBy { it.start }
    }

    /** Моменты запуска автоматизации [a] между [from] и [to]. */
    fun runTimes(a: HappierClient.Automation, from: Instant, to: Instant): List<Instant> {
        val schedule = a.schedule
        return when (schedule) {
            is HappierClient.Schedule.Cron -> Cron.parse(schedule.expr)?.let { cron ->
                val tz = schedule.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() }
                    ?: ZoneId.systemDefault()
                // An unparsable expression gives no runs; a missing or invalid timezone falls back
                // to the system default zone.
                cron.times(from, to, tz)
            } ?: emptyList()
            is HappierClient.Schedule.Interval -> {
                // Intervals shorter than a minute are raised to one minute.
                val every = schedule.everyMs.coerceAtLeast(60_000L)
                // Without a known next run there is nothing to align the series to, so no times
                // are produced.
                val nextRun = a.nextRunAt ?: return emptyList()
                // Первый запуск серии не раньше [from]; не больше 500 запусков.
                val out = mutableListOf<Instant>()
                // Finds the first point of the series nextRun + k·every that is at or after from,
                // rounding k up. Example: nextRun=1000, every=60000, from=130000 gives k=188999
                // floorDiv 60000=3 and t=181000. floorDiv also works when from is before nextRun:
                // nextRun=100000, from=0 gives k=-1 and t=40000, so the series extends backwards.
                var t = nextRun + (from.toEpochMilli() - nextRun + every - 1).floorDiv(every) * every
                // The cap of 500 runs also ends the loop for long windows with short intervals.
                while (t <= to.toEpochMilli() && out.size < 500) {
                    out += Instant.ofEpochMilli(t)
                    t += every
                }
                out
            }
            // Manual automations have no times of their own.
            HappierClient.Schedule.Manual -> emptyList()
        }
    }

    /** Разбор cron из пяти полей: списки, диапазоны, шаги и имена месяцев и дней недели. */
    class Cron private constructor(
        private val minutes: Set<Int>,
        private val hours: Set<Int>,
        private val days: Set<Int>,
        private val months: Set<Int>,
        private val weekdays: Set<Int>,
        private val anyDay: Boolean,
        private val anyWeekday: Boolean,
    ) {
        /** Как в cron: если заданы и день месяца, и день недели — достаточно любого из них. */
        fun matches(d: LocalDate): Boolean {
            if (d.monthValue !in months) return false
            val dom = d.dayOfMonth in days
            // DayOfWeek.value runs from 1 (Monday) to 7 (Sunday); % 7 turns Sunday into 0, which
            // matches its index in DAYS.
            val dow = (d.dayOfWeek.value % 7) in weekdays
            // Example: "0 9 1 * MON" has both day fields restricted, so it matches the 1st of
            // every month as well as every Monday.
            if (anyDay && anyWeekday) return true
            if (anyDay) return dow
            if (anyWeekday) return dom
            return dom || dow
        }

        /**
         * The limit is checked only between days, so the result can go past limit by up to one
         * day's hours×minutes.
         */
        fun times(from: Instant, to: Instant, zone: ZoneId, limit: Int = 500): List<Instant> {
            val out = mutableListOf<Instant>()
            var day = from.atZone(zone).toLocalDate()
            val endDay = to.atZone(zone).toLocalDate()
            while (!day.isAfter(endDay) && out.size < limit) {
                if (matches(day)) {
                    for (h in hours.sorted()) {
                        for (m in minutes.sorted()) {
                            // In a DST gap java.time moves the local time forward by the gap's
                            // length; in an overlap it takes the earlier offset, so each
                            // hour:minute gives exactly one instant.
                            val instant = day.atTime(h, m).atZone(zone).toInstant()
                            if (!instant.isBefore(from) && !instant.isAfter(to)) out += instant
                        }
                    }
                }
                day = day.plusDays(1)
            }
            return out
        }

        companion object {
            private val MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
            private val DAYS = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

            fun parse(expr: String): Cron? {
                val parts = expr.trim().split(Regex("\\s+"))
                // Exactly five whitespace-separated fields are required; six-field forms with
                // seconds or years are rejected.
                if (parts.size != 5) return null
                val minutes = field(parts[0], 0, 59) ?: return null
                val hours = field(parts[1], 0, 23) ?: return null
                val days = field(parts[2], 1, 31) ?: return null
                // Month names map from their index plus base 1, so JAN is 1; weekday names use
                // base 0, so SUN is 0.
                val months = field(parts[3], 1, 12, MONTHS, 1) ?: return null
                // 7 — тоже воскресенье.
                val weekdays = field(parts[4], 0, 7, DAYS, 0)?.map { it % 7 }?.toSet() ?: return null
                return Cron(
                    minutes, hours, days, months, weekdays,
                    anyDay = parts[2] == "*" || parts[2] == "?",
                    anyWeekday = parts[4] == "*" || parts[4] == "?",
                )
            }

            private fun field(s: String, min: Int, max: Int, names: List<String> = emptyList(), base: Int = 0): Set<Int>? {
                // A token is read as a number first, then as a name in any letter case; bounds are
                // checked later, on the resulting range.
                fun num(t: String): Int? =
                    t.toIntOrNull() ?: names.indexOf(t.uppercase(Locale.ROOT)).takeIf { it >= 0 }?.plus(base)

                val out = HashSet<Int>()
                for (part in s.split(',')) {
                    val (range, stepText) = part.split('/').let { it[0] to it.getOrNull(1) }
                    // The step must be a positive integer; a step that is present but malformed
                    // rejects the whole expression, and a missing step means 1.
                    val every = stepText?.toIntOrNull()?.takeIf { it > 0 } ?: if (stepText != null) return null else 1
                    val (lo, hi) = when {
                        range == "*" || range == "?" -> min to max
                        '-' in range -> (num(range.substringBefore('-')) ?: return null) to
                            (num(range.substringAfter('-')) ?: return null)
                        else -> {
                            val v = num(range) ?: return null
                            // A single value with a step runs up to the field's maximum: "5/15" in
                            // minutes gives 5, 20, 35, 50.
                            v to (if (stepText != null) max else v)
                        }
                    }
                    // Reversed ranges are rejected: "SAT-SUN" gives 6 to 0 and makes parse return
                    // null, while "7" on its own is accepted and later becomes 0.
                    if (lo < min || hi > max || lo > hi) return null
                    for (v in lo..hi step every) out += v
                }
                return out
            }
        }
    }

    data class Entry(
        val id: String,
        val assistant: Assistants.Assistant,
        val kind: Kind,
        val title: String,
        val start: Instant,
        val end: Instant? = null,
        /** Времени нет — идёт весь день. */
        val dayOnly: Boolean = false,
        /** Под каким событием владельца ждёт; null → не ждёт. */
        val waitsFor: String? = null,
        /** Группировка для [next]; по умолчанию — id. */
        val series: String = id,
    )

    /**
     * Schedule covers automation runs and automation messages, Alarm covers every other message
     * source, and Night covers night works.
     */
    enum class Kind { Schedule, Alarm, Night }

    enum class Layer(val id: String, val title: String) {
        Mine("mine", "Мои"),
        Assistants("assistants", "Ассистенты"),
        All("all", "Все");

        companion object {
            /**
             * A null or unknown id falls back to Mine.
             */
            fun of(id: String?): Layer = entries.firstOrNull { it.id == id } ?: Mine
        }
    }

    /**
     * Тихие окна: события владельца, во время которых (и [MARGIN_MINUTES] после них)
     * активности ассистентов ждут.
     */
    object Quiet {
        const val DEFAULT_MINUTES = 60L
        const val MARGIN_MINUTES = 5L
        const val MAX_EVENT_HOURS = 12L

        /**
         * Only non-archived Event items that were not generated here count, and all-day
         * occurrences open no window.
         */
        fun windows(items: Collection<PlanItem>, from: Instant, to: Instant, zone: ZoneId): List<Window> =
            items
                .filter { it.type == PlanType.Event && !it.archived && !AssistantPlans.isAssistants(it) }
                .flatMap { item ->
                    PlanTime.occurrences(item, from, to, zone)
                        .filter { !it.dayOnly }
                        .mapNotNull { occ ->
                            // Без конца — [DEFAULT_MINUTES]; события длиннее [MAX_EVENT_HOURS] не считаем.
                            val end = occ.end?.takeIf { it.isAfter(occ.start) }
                                ?: occ.start.plusSeconds(DEFAULT_MINUTES * 60)
                            // An end missing or not after the start becomes start plus 60 minutes;
                            // an event lasting exactly 12 hours still counts, but a longer one
                            // opens no window.
                            if (end.epochSecond - occ.start.epochSecond <= MAX_EVENT_HOURS * 60 * 60) {
                                Window(item.title, occ.start, end)
                            } else {
                                null
                            }
                        }
                }
                .sortedBy { it.start }

        /**
         * A window covers start inclusive up to end plus the 5-minute margin, exclusive. Because
         * windows are sorted by start, the earliest of several overlapping events supplies the
         * title.
         */
        fun at(windows: List<Window>, t: Instant): String? =
            windows.firstOrNull { !t.isBefore(it.start) && t.isBefore(it.end.plusSeconds(MARGIN_MINUTES * 60)) }?.title

        data class Window(val title: String, val start: Instant, val end: Instant)
    }
}
