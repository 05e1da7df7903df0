/*
 * Formats epoch-millisecond moments and ISO dates as short Russian captions for the message feed,
 * the snooze buttons and schedules. Each function converts both the moment and now into the given
 * zone and compares calendar dates rather than elapsed hours. A moment a few minutes before
 * midnight yesterday therefore still reads as yesterday. The shared formatters use the Russian
 * locale, and the year appears only when the date falls outside the current year.
 */
package com.zenmerex.app.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Время сообщения в ленте: "HH:mm" сегодня, "вчера, HH:mm", иначе дата + время. */
object MessageTime {
    /**
     * DateTimeFormatter instances are immutable and thread-safe, so this one set serves every
     * call.
     */
    private val ru = Locale("ru")
    private val time = DateTimeFormatter.ofPattern("HH:mm", ru)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", ru)
    private val dayMonthYear = DateTimeFormatter.ofPattern("d MMM yyyy", ru)

    fun label(
        atMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val at = Instant.ofEpochMilli(atMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val day = at.toLocalDate()
        val hm = time.format(at)
        return when {
            // Future days fall through to the date branches; only yesterday gets a word.
            day == today -> hm
            day == today.minusDays(1) -> "вчера, $hm"
            day.year == today.year -> "${dayMonth.format(at)}, $hm"
            else -> "${dayMonthYear.format(at)}, $hm"
        }
    }

    fun dayLabel(
        atMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val day = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Only today and tomorrow get words; yesterday falls through to a plain date.
        return when (day) {
            today -> "сегодня"
            today.plusDays(1) -> "завтра"
            else -> date(day, today)
        }
    }

    fun date(day: LocalDate, today: LocalDate): String =
        (if (day.year == today.year) dayMonth else dayMonthYear).format(day)

    fun date(
        iso: String,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = runCatching {
        // Only the first 10 characters are parsed, so a full ISO timestamp is cut to its date
        // part; any parse failure returns the input unchanged.
        val day = LocalDate.parse(iso.take(10))
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        date(day, today)
    }.getOrDefault(iso)

    /** Быстрые кнопки «отложить»: label → epoch millis. Круглые значения, «завтра» — в 9:00. */
    fun presets(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Pair<String, Long>> {
        val minute = 60_000L
        // n минут от nowMs, с отброшенными секундами
        fun inMinutes(n: Long): Long = (nowMs / minute + n) * minute
        // Tomorrow's 9:00 is resolved in zone, so it is local wall-clock time.
        val tomorrow9 = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().plusDays(1)
            .atTime(9, 0).atZone(zone).toInstant().toEpochMilli()
        return listOf(
            "Через 30 минут" to inMinutes(30),
            "Через час" to inMinutes(60),
            "Через 3 часа" to inMinutes(180),
            "Завтра в 9:00" to tomorrow9,
        )
    }

    /** Момент постановки на таймер/расписание: сегодня/завтра или дата + время. */
    fun scheduleLabel(
        atMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val at = Instant.ofEpochMilli(atMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val day = at.toLocalDate()
        val hm = time.format(at)
        // Unlike label, tomorrow gets a word here and yesterday falls to the date form.
        return when {
            day == today -> "сегодня в $hm"
            day == today.plusDays(1) -> "завтра в $hm"
            day.year == today.year -> "${dayMonth.format(at)} в $hm"
            else -> "${dayMonthYear.format(at)} в $hm"
        }
    }
}
