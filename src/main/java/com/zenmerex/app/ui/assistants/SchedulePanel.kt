package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SchedulePanel {
    /** A gap between `scheduledAt` and `startedAt` up to this is not
     * reported as lateness. */
    const val LATE_AFTER_MS = 5 * 60_000L

    /** How late the run started, or null when it was not late. */
    fun lateText(scheduledAt: Long, startedAt: Long?): String? {
        if (startedAt == null) return null
        val late = startedAt - scheduledAt
        // A gap of exactly five minutes, or an early start, reports nothing.
        if (late <= LATE_AFTER_MS) return null
        // The division drops leftover seconds. For example, 7_500_000 ms is 125 minutes, shown as
        // "2 ч 5 мин".
        val total = late / 60_000
        val hours = total / 60
        val minutes = total % 60
        val span = if (hours > 0) "$hours ч $minutes мин" else "$minutes мин"
        return "опоздало на $span"
    }

    /** Drops runs that are still queued or claimed for a time after [now]. */
    fun past(runs: List<HappierClient.AutomationRun>, now: Long): List<HappierClient.AutomationRun> =
        runs.filter { !(it.scheduledAt > now && it.state in setOf("queued", "claimed")) }

    /** Date and time stamp in Russian. */
    fun time(at: Long): String =
        SimpleDateFormat("d MMM, HH:mm", Locale.forLanguageTag("ru")).format(Date(at))

    /**
     * «Сегодня» or «Вчера» with the time when [at] falls on the day of
     * [now] or the day before, otherwise the full [time] stamp.
     */
    fun runDay(at: Long, now: Long = System.currentTimeMillis()): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Days
        // are compared as yyyyMMdd strings in the default time zone.
        val day = SimpleDateFormat("yyyyMMdd", Locale.forLanguageTag("ru"))
        val clock = SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(at))
        if (day.format(Date(at)) == day.format(Date(now))) return "Сегодня, $clock"
        if (day.format(Date(at)) == day.format(Date(now - 24 * 60 * 60_000L))) return "Вчера, $clock"
        return time(at)
    }
}
