package com.zenmerex.app.core.plans

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Время плана: вхождения по правилу повтора, ближайшее вхождение и подписи
 * к дням и времени.
 */
object PlanTime {

    /** Час, который берём у записи без времени (только с датой). */
    const val DAY_ONLY_HOUR = 9

    private val RU = Locale.forLanguageTag("ru")
    /**
     * Index 0 is a filler so DayOfWeek.value 1–7 indexes directly.
     */
    private val WEEKDAYS = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

    /** Зона вхождения: точная своя → общая местная → общая зона автора. */
    private fun zoneOf(item: PlanItem, w: PlanWhen, person: ZoneId): ZoneId =
        item.tz?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: w.offset
            ?: person

    /** Все вхождения плана в окне [from..to]. from/to передаёт вызывающий. */
    fun occurrences(
        item: PlanItem,
        from: Instant,
        to: Instant,
        person: ZoneId = ZoneId.systemDefault(),
    ): List<PlanOccurrence> {
        // An unparsable start yields no occurrences.
        val w = PlanWhen.parse(item.at) ?: return emptyList()
        val zone = zoneOf(item, w, person)
        val dayOnly = w.time == null
        // Day-only entries are placed at 09:00 in the occurrence zone.
        val time = w.time ?: LocalTime.of(DAY_ONLY_HOUR, 0)
        val endW = PlanWhen.parse(item.end)
        val endTime = endW?.time
        val firstStart = w.date.atTime(time).atZone(zone).toInstant()
        // Длительность держим отдельно: у вхождений она одна, не от каждого.
        val span: Duration? = if (!dayOnly && endW != null && endTime != null) {
            // Measured once between instants, with the end in its own offset if set: 10:00 to
            // 11:30 gives 90 minutes for every occurrence.
            Duration.between(firstStart, endW.date.atTime(endTime).atZone(endW.offset ?: zone).toInstant())
        } else null

        fun occurrence(day: LocalDate): PlanOccurrence {
            val start = day.atTime(time).atZone(zone).toInstant()
            // A zero or negative span leaves the occurrence without an end.
            val end = span?.takeIf { !it.isNegative && !it.isZero }?.let { start.plus(it) }
            return PlanOccurrence(start, end, day, dayOnly)
        }

        val repeat = item.repeat
        if (repeat == null) {
            return listOf(occurrence(w.date))
                .filter { !it.start.isBefore(from) && !it.start.isAfter(to) }
        }

        // A weekly rule without days uses the start date's weekday.
        val weekDays: List<Int> = when (repeat.every) {
            "week" -> repeat.days.ifEmpty { listOf(w.date.dayOfWeek.value) }
            else -> emptyList()
        }
        // Defaults to the start's day; for a rule other than day, week or month it stays 0, which
        // no date matches.
        val monthDay: Int = when (repeat.every) {
            "month" -> repeat.day ?: w.date.dayOfMonth
            else -> 0
        }

        val out = ArrayList<PlanOccurrence>()
        // Идём по датам в зоне вхождения с запасом в сутки по обе стороны окна,
        // но не дальше 800 шагов.
        var day = maxOf(w.date, from.atZone(zone).toLocalDate().minusDays(1))
        val lastDay = to.atZone(zone).toLocalDate().plusDays(1)
        var guard = 0
        // 800 steps cap the walk; next asks for about 403 days.
        while (!day.isAfter(lastDay) && guard < 800) {
            guard++
            val hit = when (repeat.every) {
                "day" -> true
                "week" -> weekDays.contains(day.dayOfWeek.value)
                else -> day.dayOfMonth == minOf(monthDay, YearMonth.from(day).lengthOfMonth())
            }
            // Month days past the month's end are clamped: day 31 hits the 30th of a 30-day month.
            if (hit) {
                val occ = occurrence(day)
                // Both window bounds are inclusive.
                if (!occ.start.isBefore(from) && !occ.start.isAfter(to)) out.add(occ)
            }
            day = day.plusDays(1)
        }
        return out
    }

    /**
     * Ближайшее вхождение, которое ещё не кончилось: однодневное — до конца
     * своего дня, прочее — до end (или до старта, если end нет).
     */
    fun next(item: PlanItem, now: Instant, person: ZoneId = ZoneId.systemDefault()): PlanOccurrence? {
        // 15 hours back keeps a day-only occurrence at 09:00 in range until its day ends: 23:59
        // minus 15 h is 08:59.
        val from = now.minus(Duration.ofHours(15))
        val to = now.plus(Duration.ofDays(400))
        return occurrences(item, from, to, person).firstOrNull { o ->
            if (o.dayOnly) {
                // Day-only entries stay current through their whole day in the person's zone.
                !o.day.isBefore(now.atZone(person).toLocalDate())
            } else {
                (o.end ?: o.start) >= now
            }
        }
    }

    /** «каждое 10-е число» — что стоит в поле «повторять» */
    fun repeatWords(r: PlanRepeat, start: LocalDate?, title: Boolean = false): String = when (r.every) {
        "day" -> if (title) "Каждый день" else "каждый день"
        "week" -> {
            // With no days and no start, only the prefix remains.
            val d = (if (title) "По " else "по ") +
                r.days.ifEmpty { listOfNotNull(start?.dayOfWeek?.value) }
                    .sorted().joinToString(", ") { WEEKDAYS[it] }
            d
        }
        else -> (if (title) "Каждое" else "каждое") + " " + (r.day ?: start?.dayOfMonth ?: "…") + "-е число"
    }

    /** время записи: «HH:mm» или «HH:mm–HH:mm» */
    fun span(item: PlanItem): String? {
        val w = PlanWhen.parse(item.at) ?: return null
        val s = w.time ?: return null
        val e = PlanWhen.parse(item.end)?.time
        val fmt = DateTimeFormatter.ofPattern("HH:mm")
        // Only the end's time is shown, not its date.
        return s.format(fmt) + (e?.let { "–" + it.format(fmt) } ?: "")
    }

    /** как показываем время в строках и деталях */
    fun words(item: PlanItem, today: LocalDate = LocalDate.now()): String? {
        val w = PlanWhen.parse(item.at) ?: return null
        val sp = span(item)
        item.repeat?.let {
            return repeatWords(it, w.date) + (sp?.let { t -> " в $t" } ?: "")
        }
        return dayWords(w.date, today) + (sp?.let { t -> ", $t" } ?: "")
    }

    fun weekdayName(d: Int): String = WEEKDAYS[d]

    /** день человеческими словами */
    fun dayWords(day: LocalDate, today: LocalDate = LocalDate.now()): String = when (day) {
        today -> "сегодня"
        today.plusDays(1) -> "завтра"
        today.minusDays(1) -> "вчера"
        else -> {
            // The year is shown only for other years.
            val pattern = if (day.year == today.year) "EE, d MMM" else "d MMM yyyy"
            day.format(DateTimeFormatter.ofPattern(pattern, RU))
        }
    }

    /** миг последней правки словами, в зоне zone */
    fun changedWords(
        at: Long,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val z = Instant.ofEpochMilli(at).atZone(zone)
        val day = z.toLocalDate()
        val clock = z.toLocalTime().let {
            "${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}"
        }
        return when {
            day == today -> "сегодня $clock"
            day == today.minusDays(1) -> "вчера $clock"
            day.year == today.year -> day.format(DateTimeFormatter.ofPattern("d MMM", RU)) + " " + clock
            else -> day.format(DateTimeFormatter.ofPattern("d MMM yyyy", RU)) + ", " + clock
        }
    }

    /**
     * Кто правил запись: updatedBy, а если его нет — автор из by.
     * Служебные «app» и «import» не показываем.
     */
    fun editor(item: PlanItem): String? =
        (item.updatedBy ?: item.by)
            ?.takeIf { it != "app" && it != "import" }

    /** кто создал запись */
    fun creator(item: PlanItem): String? =
        item.by?.takeIf { it != "app" && it != "import" }
}
